#!/usr/bin/env python3
"""Backend stand-in for the courier radar app: one small HTTP server on this machine.

It serves the endpoints of the app's DeliveryApiService and keeps everything in memory:
 - sign-in (a plain stand-in): register keeps the account, login checks the password; a login
   from another installation revokes the earlier tokens (401 DEVICE_REVOKED);
 - billing (a plain stand-in that always answers unpaid): no plan is ever active and no payment
   is ever confirmed;
 - system/version: answers from its own settings (command-line flags) and serves a small file as
   the update;
 - the rest works on what it is sent: the offer analysis (figures from the offer, the saved
   preferences and vehicle), lifecycle events, presence heartbeats and the radar map, restaurant
   reviews, SOS alerts, reports, preferences, vehicle, dashboard summary and history.

Run: python3 stubs/backend.py [--port 8080] [--min-version-code 1] [--latest-version-name 1.0]
"""
import argparse
import json
import math
import re
import secrets
import threading
import time
import uuid
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

LOCK = threading.RLock()
USERS = {}          # email -> account
TOKENS = {}         # token -> {"user": id, "installation": id}
REVOKED = set()     # tokens replaced by a login from another installation
PREFS = {}          # user id -> preferences
VEHICLES = {}       # user id -> vehicle profile
OFFERS = {}         # user id -> [history item], newest first
EVENTS = []         # lifecycle events
HEARTBEATS = {}     # user id -> last heartbeat
REVIEWS = []        # restaurant reviews
SOS = {}            # user id -> alert
REPORTS = []
PAYMENTS = {}       # payment id -> order
PLAN_PRICES = {"weekly": 12.90, "monthly": 34.90, "annual": 240.90}
PROVIDERS = {1: "KEETA", 2: "IFOOD", 3: "99FOOD"}
DEFAULT_PREFS = {
    "strategy": 2, "minimumValuePerKm": 1.8, "minimumDeliveryValue": 8.0, "maximumDistance": 15.0,
    "targetHourlyRevenue": 30.0, "defaultCostPerKm": 0.29, "considerPickupDistance": True,
    "considerReturnDistance": True, "preferredMaximumTimeMinutes": 40, "minimumProfit": 5.0,
}
ACTIVE_SECONDS = 600
CONFIG = {}


def now_iso():
    return datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


def haversine_km(lat1, lon1, lat2, lon2):
    r = 6371.0
    p1, p2 = math.radians(lat1), math.radians(lat2)
    dp, dl = math.radians(lat2 - lat1), math.radians(lon2 - lon1)
    a = math.sin(dp / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 2 * r * math.asin(math.sqrt(a))


def slug(name):
    return re.sub(r"[^a-z0-9]+", "-", name.strip().lower()).strip("-") or "restaurante"


def num(value, default):
    try:
        return float(value) if value is not None else default
    except (TypeError, ValueError):
        return default


def cost_per_km(user):
    vehicle = VEHICLES.get(user)
    if vehicle:
        consumption = num(vehicle.get("averageConsumption"), 0.0)
        fuel = num(vehicle.get("fuelPrice"), 0.0) / consumption if consumption > 0 else 0.0
        return fuel + sum(num(vehicle.get(k), 0.0) for k in
                          ("maintenanceCostPerKm", "tireCostPerKm", "oilCostPerKm", "otherCostPerKm"))
    return num(PREFS.get(user, DEFAULT_PREFS).get("defaultCostPerKm"), 0.29)


def restaurant_reviews(name=None, rid=None):
    out = []
    for r in REVIEWS:
        if rid and r["restaurantId"] == rid:
            out.append(r)
        elif name and r["restaurantName"].strip().lower() == name.strip().lower():
            out.append(r)
    return out


def analyze(user, req):
    prefs = PREFS.get(user, DEFAULT_PREFS)
    value = num(req.get("deliveryValue"), 0.0)
    pickup = num(req.get("pickupDistance"), 0.0)
    delivery = num(req.get("deliveryDistance"), 0.0)
    total = num(req.get("totalDistance"), pickup + delivery) or (pickup + delivery)
    total = max(total, 0.1)
    minutes = int(num(req.get("estimatedMinutes"), 0)) or max(10, int(total * 3.2))
    per_km = value / total
    cpk = cost_per_km(user)
    op_cost = total * cpk
    profit = value - op_cost
    hourly = value / (minutes / 60.0)
    with_return = value / (total + delivery) if prefs.get("considerReturnDistance", True) and delivery > 0 else None

    messages = []
    score = 50.0
    min_km = num(prefs.get("minimumValuePerKm"), 1.8)
    score += max(-30.0, min(30.0, (per_km / min_km - 1.0) * 40.0)) if min_km > 0 else 0
    target = num(prefs.get("targetHourlyRevenue"), 30.0)
    if target > 0:
        score += max(-10.0, min(10.0, (hourly / target - 1.0) * 20.0))
    min_profit = num(prefs.get("minimumProfit"), 5.0)
    score += 10.0 if profit >= min_profit else -10.0
    if per_km < min_km:
        messages.append("Valor por km abaixo do seu mínimo (R$ %.2f/km)." % min_km)
    if value < num(prefs.get("minimumDeliveryValue"), 8.0):
        score -= 10
        messages.append("Valor da corrida abaixo do seu mínimo.")
    if total > num(prefs.get("maximumDistance"), 15.0):
        score -= 15
        messages.append("Distância acima do seu limite.")
    if minutes > num(prefs.get("preferredMaximumTimeMinutes"), 40):
        score -= 10
        messages.append("Tempo acima do seu limite.")
    score = int(max(0, min(100, round(score))))
    label = ("HighlyRecommended" if score >= 85 else "Recommended" if score >= 70 else
             "Acceptable" if score >= 60 else "Warning" if score >= 45 else "NotRecommended")
    if not messages:
        messages.append("Corrida dentro das suas regras.")

    restaurant = req.get("restaurant") or "Restaurante"
    reviews = restaurant_reviews(name=restaurant)
    wait = int(round(sum(r["waitingMinutesObserved"] for r in reviews) / len(reviews))) if reviews else 0
    account = next((a for a in USERS.values() if a["id"] == user), None)
    destination = req.get("destination") or "Região de Entrega"
    dest_name = destination if account and account.get("planActive") else destination + " (ASSINATURA EXPIRADA)"
    weekend = datetime.now().weekday() >= 5
    real_total = minutes + wait
    offer_id = str(uuid.uuid4())
    response = {
        "offerId": offer_id,
        "recommendation": label,
        "score": score,
        "financial": {
            "grossValue": round(value, 2), "totalDistance": round(total, 1), "valuePerKm": round(per_km, 2),
            "estimatedHourly": round(hourly, 2), "operationalCostPerKm": round(cpk, 3),
            "estimatedOperationalCost": round(op_cost, 2), "estimatedProfit": round(profit, 2),
            "effectiveValuePerKmWithReturn": round(with_return, 2) if with_return else None,
        },
        "restaurant": {"name": restaurant, "status": "Normal", "score": score, "estimatedWaitMinutes": wait, "userNote": None},
        "destination": {"name": dest_name, "status": "Normal", "score": score, "returnDemandScore": 50,
                        "userNote": None, "communityTags": []},
        "dayContext": {
            "dayType": "WEEKEND" if weekend else "WEEKDAY", "dayTitle": "Fim de semana" if weekend else "Dia útil",
            "isWeekendOrHoliday": weekend, "waitMultiplier": 1.0, "trafficMultiplier": 1.0,
            "appEstimatedMinutes": minutes, "realWaitMinutes": wait, "realTravelMinutes": minutes,
            "realTotalMinutes": real_total, "realHourlyRevenue": round(value / (real_total / 60.0), 2),
            "contextAdvice": "Espera média de %d min nesta loja." % wait if wait else "Sem histórico de espera nesta loja.",
        },
        "messages": messages,
        "analyzedAt": now_iso(),
    }
    OFFERS.setdefault(user, []).insert(0, {
        "id": offer_id, "restaurantName": restaurant, "destination": destination, "value": round(value, 2),
        "totalDistance": round(total, 1), "estimatedMinutes": minutes, "totalScore": score,
        "recommendation": label, "status": "ANALYZED", "estimatedProfit": round(profit, 2),
        "valuePerKm": round(per_km, 2), "detectedAt": response["analyzedAt"],
        "provider": PROVIDERS.get(int(num(req.get("provider"), 1)), "KEETA"),
    })
    return response


def apply_event(user, event):
    EVENTS.append(dict(event, user=user))
    for offer in OFFERS.get(user, []):
        if offer["id"] == event.get("offerId"):
            offer["status"] = event.get("eventType", offer["status"])


def summary_of(reviews, rid, name):
    waits = sorted(r["waitingMinutesObserved"] for r in reviews)
    tags = {}
    for r in reviews:
        for t in r["tags"]:
            tags[t] = tags.get(t, 0) + 1
    fast = [r for r in reviews if "COZINHA_RAPIDA" in r["tags"] or r["waitingMinutesObserved"] <= 5]
    pickups = [e for e in EVENTS if e.get("eventType") == "PICKED_UP" and
               (e.get("restaurantName") or "").strip().lower() == name.strip().lower()]
    return {
        "restaurantId": rid, "restaurantName": name, "totalReviews": len(reviews),
        "averageWaitMinutes": sum(waits) / len(waits) if waits else 0.0, "tagCounts": tags,
        "recentReviews": sorted(reviews, key=lambda r: r["createdAt"], reverse=True)[:20],
        "aliases": sorted({r["restaurantName"] for r in reviews} - {name}),
        "totalObservedPickups": len(pickups),
        "fastPickupPercentage": 100.0 * len(fast) / len(reviews) if reviews else 0.0,
        "medianWaitingMinutes": float(waits[len(waits) // 2]) if waits else 0.0,
    }


def map_data(user, lat, lng):
    now = time.time()
    couriers = []
    for uid, hb in HEARTBEATS.items():
        if uid == user or hb["isGhostMode"] or now - hb["at"] > ACTIVE_SECONDS:
            continue
        alert = SOS.get(uid)
        active = bool(alert and alert["isActive"])
        couriers.append({
            "id": uid, "latitude": hb["latitude"], "longitude": hb["longitude"],
            "pilotDisplayName": hb.get("pilotDisplayName"), "status": hb.get("status"),
            "currentStoreName": hb.get("currentStoreName"), "waitingMinutes": hb.get("waitingMinutes", 0),
            "sosActive": active, "sosCategory": alert["category"] if active else None,
            "sosDescription": alert["description"] if active else None,
        })
    zones = {}
    for r in REVIEWS:
        if r.get("latitude") is None:
            continue
        z = zones.setdefault(r["restaurantId"], {"reviews": [], "lat": [], "lng": [], "name": r["restaurantName"]})
        z["reviews"].append(r)
        z["lat"].append(r["latitude"])
        z["lng"].append(r["longitude"])
    hot = []
    for rid, z in zones.items():
        s = summary_of(z["reviews"], rid, z["name"])
        waiting = [c for c in couriers if (c["currentStoreName"] or "").lower() == z["name"].lower()]
        hot.append({
            "id": rid, "name": z["name"], "latitude": sum(z["lat"]) / len(z["lat"]),
            "longitude": sum(z["lng"]) / len(z["lng"]), "activeCouriersCount": len(waiting),
            "averageWaitMinutes": s["averageWaitMinutes"], "totalReviewsCount": s["totalReviews"],
            "topTags": [t for t, _ in sorted(s["tagCounts"].items(), key=lambda kv: -kv[1])[:3]],
            "aliases": s["aliases"],
        })
    return {"activeCouriers": couriers, "hotZones": hot, "generatedAt": now_iso()}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        if CONFIG.get("verbose"):
            super().log_message(fmt, *args)

    def send_json(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def read_json(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        return json.loads(raw or b"null")

    def user(self):
        auth = self.headers.get("Authorization") or ""
        token = auth[7:] if auth.startswith("Bearer ") else None
        if token in REVOKED:
            self.send_json(401, {"error": "DEVICE_REVOKED", "message": "Sua conta foi conectada em outro aparelho."})
            return None
        session = TOKENS.get(token)
        if not session:
            self.send_json(401, {"error": "UNAUTHORIZED", "message": "Token ausente ou inválido."})
            return None
        return session["user"]

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def do_PUT(self):
        self.route("PUT")

    def route(self, method):
        url = urlsplit(self.path)
        path = url.path.rstrip("/")
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        try:
            with LOCK:
                self.dispatch(method, path, query)
        except (ValueError, KeyError, TypeError, AttributeError) as e:
            self.send_json(400, {"error": "BAD_REQUEST", "message": str(e)})

    def dispatch(self, method, path, query):
        if path == "/downloads/app-update.apk" and method == "GET":
            data = CONFIG["apk"]
            self.send_response(200)
            self.send_header("Content-Type", "application/vnd.android.package-archive")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)
            return
        if path == "/api/v1/system/version" and method == "GET":
            code = int(query.get("versionCode") or 0)
            self.send_json(200, {
                "isUpdateRequired": code < CONFIG["min_version_code"],
                "minSupportedVersionCode": CONFIG["min_version_code"],
                "latestVersionName": CONFIG["latest_version_name"],
                "releaseNotes": CONFIG["release_notes"],
                "updateUrl": "http://127.0.0.1:%d/downloads/app-update.apk" % CONFIG["port"],
            })
            return
        if path == "/api/v1/auth/register" and method == "POST":
            return self.register(self.read_json())
        if path == "/api/v1/auth/login" and method == "POST":
            return self.login(self.read_json())

        user = self.user()
        if user is None:
            return
        body = self.read_json() if method in ("POST", "PUT") else None
        account = next(a for a in USERS.values() if a["id"] == user)

        if path == "/api/v1/subscription/status":
            self.send_json(200, {"isActive": False, "planType": "FREE", "daysRemaining": 0, "hoursRemaining": 0,
                                 "message": "Nenhum plano ativo. Assine para liberar o Radar PRO."})
        elif path == "/api/v1/payments/create-pix" and method == "POST":
            plan = (body.get("planName") or "").lower()
            if plan not in PLAN_PRICES:
                return self.send_json(400, {"message": "Plano desconhecido."})
            pid = len(PAYMENTS) + 1001
            code = "00020126580014BR.GOV.BCB.PIX0136%s520400005303986540%.2f5802BR5913RADAR MOTOBOY6009SAO PAULO62070503%03d" % (
                uuid.uuid4(), PLAN_PRICES[plan], pid % 1000)
            PAYMENTS[pid] = {"user": user, "plan": plan}
            self.send_json(200, {"paymentId": pid, "status": "pending", "qrCode": code, "qrCodeBase64": "",
                                 "ticketUrl": None, "amount": PLAN_PRICES[plan], "planName": plan, "userId": user,
                                 "createdAt": now_iso()})
        elif path.startswith("/api/v1/payments/status/"):
            pid = int(path.rsplit("/", 1)[1])
            if PAYMENTS.get(pid, {}).get("user") != user:
                return self.send_json(404, {"message": "Pagamento não encontrado."})
            self.send_json(200, {"paymentId": pid, "status": "pending", "isPaid": False, "userId": user,
                                 "planName": PAYMENTS[pid]["plan"], "message": "Aguardando pagamento."})
        elif path == "/api/v1/delivery/analyze" and method == "POST":
            self.send_json(200, analyze(user, body))
        elif path == "/api/v1/delivery/history":
            self.send_json(200, OFFERS.get(user, []))
        elif path == "/api/v1/delivery/lifecycle" and method == "POST":
            apply_event(user, body)
            self.send_json(200, {})
        elif path == "/api/v1/delivery/lifecycle/batch" and method == "POST":
            for event in body:
                apply_event(user, event)
            self.send_json(200, {})
        elif path == "/api/v1/user/dashboard":
            today = datetime.now(timezone.utc).strftime("%Y-%m-%d")
            offers = [o for o in OFFERS.get(user, []) if o["detectedAt"].startswith(today)]
            km = sum(o["totalDistance"] for o in offers)
            vehicle = VEHICLES.get(user, {})
            self.send_json(200, {
                "totalAnalyzedToday": len(offers),
                "goodOffersToday": len([o for o in offers if o["totalScore"] >= 80]),
                "badOffersToday": len([o for o in offers if o["totalScore"] < 60]),
                "warningsToday": len([o for o in offers if 60 <= o["totalScore"] < 80]),
                "averageValuePerKmToday": sum(o["value"] for o in offers) / km if km else 0.0,
                "potentialEarningsToday": sum(o["value"] for o in offers if o["totalScore"] >= 60),
                "activeStrategy": str(PREFS.get(user, DEFAULT_PREFS)["strategy"]),
                "activeVehicleName": vehicle.get("name", ""), "activeVehicleCostPerKm": cost_per_km(user),
            })
        elif path == "/api/v1/user/preferences":
            if method == "PUT":
                PREFS[user] = dict(DEFAULT_PREFS, **body)
            self.send_json(200, PREFS.get(user, DEFAULT_PREFS))
        elif path == "/api/v1/user/vehicle":
            if method == "POST":
                VEHICLES[user] = dict(body, id=VEHICLES.get(user, {}).get("id") or str(uuid.uuid4()))
            if user not in VEHICLES:
                return self.send_json(404, {"message": "Nenhum veículo salvo."})
            self.send_json(200, VEHICLES[user])
        elif path == "/api/v1/radar/presence/heartbeat" and method == "POST":
            HEARTBEATS[user] = dict(body, at=time.time(),
                                    pilotDisplayName=body.get("pilotDisplayName") or account["fullName"])
            self.send_json(200, {"success": True, "isGhostMode": bool(body.get("isGhostMode")), "lastHeartbeat": now_iso()})
        elif path == "/api/v1/radar/map-data":
            self.send_json(200, map_data(user, num(query.get("lat"), 0.0), num(query.get("lng"), 0.0)))
        elif path == "/api/v1/radar/reviews" and method == "POST":
            name = (body.get("restaurantName") or "").strip()
            if not name:
                return self.send_json(400, {"message": "Informe o restaurante."})
            hb = HEARTBEATS.get(user)
            review = {
                "id": str(uuid.uuid4()), "restaurantId": body.get("restaurantId") or slug(name),
                "restaurantName": name, "pilotName": account["fullName"],
                "waitingMinutesObserved": int(body.get("waitingMinutesObserved") or 0),
                "comment": body.get("comment") or "", "tags": body.get("tags") or [], "upvotes": 0,
                "createdAt": now_iso(),
                # The reviewer is at the restaurant: its last known position places the hot zone.
                "latitude": hb["latitude"] if hb else None, "longitude": hb["longitude"] if hb else None,
            }
            REVIEWS.append(review)
            self.send_json(200, review)
        elif path == "/api/v1/radar/restaurants/reviews-by-name":
            name = query.get("name", "")
            reviews = restaurant_reviews(name=name)
            rid = reviews[0]["restaurantId"] if reviews else slug(name)
            self.send_json(200, summary_of(reviews, rid, name))
        elif re.fullmatch(r"/api/v1/radar/restaurants/[^/]+/reviews", path):
            rid = unquote(path.split("/")[5])
            reviews = restaurant_reviews(rid=rid)
            if not reviews:
                return self.send_json(404, {"message": "Restaurante sem avaliações."})
            self.send_json(200, summary_of(reviews, rid, reviews[-1]["restaurantName"]))
        elif re.fullmatch(r"/api/v1/radar/reviews/[^/]+/upvote", path) and method == "POST":
            rid = path.split("/")[5]
            review = next((r for r in REVIEWS if r["id"] == rid), None)
            if review is None:
                return self.send_json(404, {"message": "Avaliação não encontrada."})
            review["upvotes"] += 1
            self.send_json(200, {})
        elif path == "/api/v1/radar/sos/trigger" and method == "POST":
            SOS[user] = {"id": str(uuid.uuid4()), "pilotDisplayName": account["fullName"],
                         "latitude": num(body.get("latitude"), 0.0), "longitude": num(body.get("longitude"), 0.0),
                         "category": body.get("category") or "Socorro", "description": body.get("description") or "",
                         "isActive": True, "createdAt": now_iso()}
            if user in HEARTBEATS:
                HEARTBEATS[user].update(latitude=SOS[user]["latitude"], longitude=SOS[user]["longitude"],
                                        isGhostMode=False, at=time.time())
            self.send_json(200, SOS[user])
        elif path == "/api/v1/radar/sos/cancel" and method == "POST":
            if user in SOS:
                SOS[user]["isActive"] = False
            self.send_json(200, {})
        elif path == "/api/v1/radar/sos/nearby":
            lat, lng, radius = num(query["lat"], 0.0), num(query["lng"], 0.0), num(query.get("radiusKm"), 10.0)
            self.send_json(200, [a for uid, a in SOS.items() if uid != user and a["isActive"] and
                                 haversine_km(lat, lng, a["latitude"], a["longitude"]) <= radius])
        elif path == "/api/v1/radar/sos/my-active":
            alert = SOS.get(user)
            self.send_json(200, alert if alert and alert["isActive"] else {"isActive": False})
        elif path == "/api/v1/reports" and method == "POST":
            if not (body.get("description") or "").strip():
                return self.send_json(400, {"success": False, "message": "Descreva o problema."})
            REPORTS.append(dict(body, user=user, createdAt=now_iso()))
            self.send_json(200, {"success": True})
        else:
            self.send_json(404, {"message": "Rota desconhecida: %s %s" % (self.command, path)})

    def register(self, body):
        email = (body.get("email") or "").strip().lower()
        if not email or not body.get("password"):
            return self.send_json(400, {"message": "Informe e-mail e senha."})
        if not body.get("acceptedTerms"):
            return self.send_json(400, {"message": "É preciso aceitar os Termos de Uso."})
        with LOCK:
            if email in USERS:
                return self.send_json(409, {"message": "E-mail já cadastrado."})
            USERS[email] = {"id": str(uuid.uuid4()), "email": email, "password": body["password"],
                            "fullName": (body.get("fullName") or "").strip() or "Piloto",
                            "phone": body.get("phone") or "", "planActive": False}
            return self.send_json(200, self.session(USERS[email], body.get("installationId")))

    def login(self, body):
        email = (body.get("email") or "").strip().lower()
        with LOCK:
            account = USERS.get(email)
            if account is None or account["password"] != body.get("password"):
                return self.send_json(401, {"message": "E-mail ou senha incorretos."})
            return self.send_json(200, self.session(account, body.get("installationId")))

    @staticmethod
    def session(account, installation):
        # One device at a time: a session from another installation revokes the earlier ones.
        for token, s in list(TOKENS.items()):
            if s["user"] == account["id"] and s["installation"] != installation:
                REVOKED.add(token)
                del TOKENS[token]
        token = secrets.token_urlsafe(24)
        TOKENS[token] = {"user": account["id"], "installation": installation}
        return {"accessToken": token, "refreshToken": secrets.token_urlsafe(24), "userId": account["id"],
                "email": account["email"], "fullName": account["fullName"]}


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--min-version-code", type=int, default=1)
    parser.add_argument("--latest-version-name", default="1.0")
    parser.add_argument("--release-notes", default="Melhorias de estabilidade.")
    parser.add_argument("--verbose", action="store_true")
    args = parser.parse_args()
    CONFIG.update(port=args.port, min_version_code=args.min_version_code, latest_version_name=args.latest_version_name,
                  release_notes=args.release_notes, verbose=args.verbose,
                  apk=("Radar do Motoboy %s (update served by the backend stand-in)\n" % args.latest_version_name).encode() * 64)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("backend stand-in on http://127.0.0.1:%d" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
