#!/usr/bin/env python3
"""Geocoding and routing stand-in for the courier radar app, on this machine.

The app's NeighborhoodService and LocationRouteService call two public servers that cannot be
reached here. This server answers the two calls they make, in the same shapes:
 - GET /search?q=...&format=json[&addressdetails=1]: the best place of gazetteer.json (beside this
   file) named in the query, with its coordinates and address details (suburb, city);
 - GET /route/v1/driving/lon,lat;lon,lat[;...]: a route through the points, each leg's distance
   from the great-circle distance times a street factor and its duration at an urban speed.

Run: python3 stubs/geo.py [--port 8090]
"""
import argparse
import json
import math
import os
import unicodedata
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

STREET_FACTOR = 1.3      # streets are longer than the straight line
SPEED_KMH = 22.0         # a courier's average speed in town
GAZETTEER = []


def fold(text):
    text = unicodedata.normalize("NFKD", text.lower())
    return "".join(c for c in text if not unicodedata.combining(c))


def haversine_m(lat1, lon1, lat2, lon2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    dp, dl = math.radians(lat2 - lat1), math.radians(lon2 - lon1)
    a = math.sin(dp / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 2 * 6371000.0 * math.asin(math.sqrt(a))


def search(query):
    q = " %s " % " ".join(fold(query).replace(",", " ").split())
    best = None
    for place in GAZETTEER:
        for name in [place["name"]] + place.get("aliases", []):
            if " %s " % fold(name) in q and (best is None or len(name) > len(best[0])):
                best = (name, place)
    if best is None:
        return []
    place = best[1]
    return [{
        "lat": "%.6f" % place["lat"], "lon": "%.6f" % place["lon"],
        "display_name": "%s, %s, Brasil" % (place["name"], place["city"]),
        "address": {"suburb": place.get("suburb", place["name"]), "city": place["city"], "country": "Brasil"},
    }]


def route(points):
    legs = []
    for (lon1, lat1), (lon2, lat2) in zip(points, points[1:]):
        meters = haversine_m(lat1, lon1, lat2, lon2) * STREET_FACTOR
        legs.append({"distance": round(meters, 1), "duration": round(meters / (SPEED_KMH / 3.6), 1)})
    return {"code": "Ok", "routes": [{
        "distance": round(sum(l["distance"] for l in legs), 1),
        "duration": round(sum(l["duration"] for l in legs), 1),
        "legs": legs,
    }]}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        pass

    def reply(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path == "/search":
            return self.reply(200, search(parse_qs(url.query).get("q", [""])[0]))
        if url.path.startswith("/route/v1/driving/"):
            try:
                coords = url.path[len("/route/v1/driving/"):].split(";")
                points = [tuple(float(v) for v in c.split(",")) for c in coords]
            except ValueError:
                return self.reply(400, {"code": "InvalidQuery", "message": "coordenadas inválidas"})
            if len(points) < 2:
                return self.reply(400, {"code": "InvalidQuery", "message": "são precisos dois pontos"})
            return self.reply(200, route(points))
        self.reply(404, {"code": "NotFound"})


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8090)
    args = parser.parse_args()
    with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "gazetteer.json"), encoding="utf-8") as f:
        GAZETTEER.extend(json.load(f))
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("geo stand-in on http://127.0.0.1:%d" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
