package com.draritro.copilot.engine.geo

import com.draritro.copilot.DeliveryCopilotApp
import com.draritro.copilot.R
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.gson.JsonParser
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt

object LocationRouteService {
    private const val TAG = "LocationRouteService"

    // Fator de encurvamento urbano de 1.38 aplicado às distâncias em linha reta no fallback geométrico de rota.
    private const val URBAN_TORTUOSITY_FACTOR = 1.38

    // Cliente HTTP do OSRM e do Nominatim com timeouts rápidos
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(4, TimeUnit.SECONDS)
        .build()

    // Cache de geocodificação de endereços
    private val geocodeCache = ConcurrentHashMap<String, Pair<Double, Double>>()

    private var locationListener: LocationListener? = null
    @Volatile var lastAccurateLocation: Location? = null
    private var lastLocationTimestamp: Long = 0L

    /**
     * Either fine or coarse permission is enough. Coarse alone can still yield network-based
     * fixes.
     */
    fun hasLocationPermission(context: Context): Boolean {
        val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        return fine || coarse
    }

    fun startLocationUpdates(context: Context) {
        if (!hasLocationPermission(context)) return
        try {
            val locManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
            // A second call while registered does nothing. With neither provider enabled nothing
            // is registered, and the listener is dropped so that a later call tries again.
            if (locationListener != null) return // Já inicializado

            locationListener = object : LocationListener {
                override fun onLocationChanged(loc: Location) {
                    // Fixes with a latitude or longitude of exactly 0.0 are ignored.
                    if (loc.latitude != 0.0 && loc.longitude != 0.0) {
                        lastAccurateLocation = loc
                        lastLocationTimestamp = System.currentTimeMillis()
                    }
                }

                @Deprecated("Deprecated in Java")
                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
                override fun onProviderEnabled(provider: String) {}
                override fun onProviderDisabled(provider: String) {}
            }

            val listener = locationListener!!
            // Callbacks arrive on the main looper. lastAccurateLocation is volatile because it is
            // read from IO threads.
            if (locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    5000L, // 5 segundos de intervalo de tempo
                    5f,    // 5 metros de mudança mínima de geolocalização
                    listener,
                    Looper.getMainLooper()
                )
            }
            if (locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    5000L,
                    10f,
                    listener,
                    Looper.getMainLooper()
                )
            }
            if (!locManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationListener = null
                return
            }
            Log.i(TAG, "🛰️ GPS contínuo do Radar ativado com sucesso!")
        } catch (e: Exception) {
            Log.w(TAG, "Falha ao iniciar GPS contínuo: ${e.message}")
        }
    }

    fun stopLocationUpdates(context: Context) {
        try {
            val locManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
            // Updates are removed only for a listener registered by startLocationUpdates. Calling
            // again afterwards does nothing.
            locationListener?.let {
                locManager.removeUpdates(it)
                locationListener = null
                Log.i(TAG, "🛰️ GPS contínuo do Radar pausado.")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Falha ao encerrar listener de localização: ${e.message}")
        }
    }

    fun getLastKnownLocation(context: Context): Location? {
        if (!hasLocationPermission(context)) return null

        // Se possuímos uma localização atual quente e recente (menos de 90s), utilizamos imediatamente
        val cachedLocation = lastAccurateLocation
        if (cachedLocation != null && (System.currentTimeMillis() - lastLocationTimestamp) < 90_000L) {
            return cachedLocation
        }

        return try {
            val locManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return cachedLocation
            val providers = locManager.getProviders(true)
            var bestLocation: Location? = null

            // The cached location is older than 90 s here, so only the providers' fixes compete:
            // the one with the smallest accuracy radius in meters wins. The cached one is kept
            // only when no provider has a fix.
            for (provider in providers) {
                try {
                    val loc = locManager.getLastKnownLocation(provider) ?: continue
                    if (bestLocation == null || loc.accuracy < bestLocation.accuracy) {
                        bestLocation = loc
                    }
                } catch (e: SecurityException) {
                    Log.w(TAG, "Permissão de localização negada para $provider: ${e.message}")
                }
            }
            if (bestLocation != null) {
                lastAccurateLocation = bestLocation
                // This stamps the selection time, not the fix's own time, so the chosen location
                // counts as fresh for the next 90 s.
                lastLocationTimestamp = System.currentTimeMillis()
            }
            bestLocation ?: cachedLocation
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao obter localização GPS", e)
            cachedLocation
        }
    }

    /**
     * Realiza Geocodificação de endereço em cascata de 2 camadas:
     * 1. Geocoder Nativo (OnDevice)
     * 2. OpenStreetMap Nominatim REST API (fallback)
     * Retorna null se nenhuma camada encontrar coordenadas confiáveis.
     */
    suspend fun geocodeAddress(
        context: Context,
        address: String,
        driverLocation: Location? = null,
        neighborhood: String? = null,
        city: String? = null
    ): Pair<Double, Double>? = withContext(Dispatchers.IO) {
        val cleanAddr = address.trim()
        // Blank input and the "Região de Entrega" placeholder return null before any cache lookup
        // or network call.
        if (cleanAddr.isBlank() || cleanAddr.equals("Região de Entrega", ignoreCase = true)) return@withContext null

        // Contexto regional: o bairro só é anexado se ainda não constar no endereço
        // e se o endereço não mencionar "São Paulo".
        val cleanNeighborhood = if (!neighborhood.isNullOrBlank() &&
            !cleanAddr.contains(neighborhood, ignoreCase = true) &&
            !cleanAddr.contains("São Paulo", ignoreCase = true)
        ) {
            neighborhood.trim()
        } else null

        // A city already in the address, or "São Paulo" in it, adds no city. With no city given,
        // "São Paulo" is appended as the default city.
        val cleanCity = if (!city.isNullOrBlank() && !cleanAddr.contains(city, ignoreCase = true)) {
            city.trim()
        } else if (!city.isNullOrBlank() || cleanAddr.contains("São Paulo", ignoreCase = true)) {
            null // Já está na string
        } else {
            "São Paulo" // Fallback global da aplicação
        }

        // Montamos o formato de busca ideal sem duplicidade de contexto
        val query = if (cleanNeighborhood != null && cleanCity != null) {
            "$cleanAddr, $cleanNeighborhood, $cleanCity - SP"
        } else if (cleanNeighborhood != null) {
            "$cleanAddr, $cleanNeighborhood, SP"
        } else if (cleanCity != null) {
            "$cleanAddr, $cleanCity - SP"
        } else {
            cleanAddr
        }

        // Cache hit if sequential or repeated same addresses (uses neighborhood & driver coordinates to ensure local cache sanity)
        val cacheKey = if (driverLocation != null) {
            "$query@${"%.2f".format(Locale.US, driverLocation.latitude)},${"%.2f".format(Locale.US, driverLocation.longitude)}"
        } else {
            query
        }
        // The key adds the driver position rounded to two decimals, about 1.1 km of latitude, with
        // Locale.US forcing a dot separator. The same query re-geocodes once the driver crosses
        // into another cell. Only successful results are stored, so failures are retried on every
        // call. Entries are never evicted except by clearCache.
        geocodeCache[cacheKey]?.let { return@withContext it }

        val lat = driverLocation?.latitude
        val lon = driverLocation?.longitude

        // Camada 1: Geocoder Nativo
        // TRAVA GEOGRÁFICA DE SEGURANÇA (Sanity Check):
        // Para evitar que o geocodificador retorne coordenadas erradas em outros estados/regiões,
        // aplicamos um raio máximo geométrico de 20km ao redor do motorista.
        try {
            if (Geocoder.isPresent()) {
                val geocoder = Geocoder(context, Locale("pt", "BR"))
                // Em Android, usar boundingBox impede retornos geográficos absurdos
                // boundingBox(swLat, swLon, neLat, neLon)
                val addresses = if (lat != null && lon != null) {
                    // The box is ±0.16° around the driver, about 17.8 km of latitude, given as
                    // lower-left then upper-right corner. Results inside it are still checked
                    // against the 20 km radius below.
                    geocoder.getFromLocationName(query, 1, lat - 0.16, lon - 0.16, lat + 0.16, lon + 0.16)
                } else {
                    geocoder.getFromLocationName(query, 1)
                }

                if (!addresses.isNullOrEmpty()) {
                    val addrLat = addresses[0].latitude
                    val addrLon = addresses[0].longitude

                    // Validações pós-resposta para garantir consistência com o motorista
                    if (lat != null && lon != null) {
                        val distFromDriver = haversineKm(lat, lon, addrLat, addrLon)
                        // A NaN distance fails this comparison, so it is discarded as well.
                        if (distFromDriver <= 20.0) {
                            val result = Pair(addrLat, addrLon)
                            geocodeCache[cacheKey] = result
                            return@withContext result
                        } else {
                            Log.w(TAG, "\uFE0F Geocoder retornou '$cleanAddr' fora do raio urbano (${distFromDriver} km). Descartado.")
                        }
                    } else {
                        val result = Pair(addrLat, addrLon)
                        geocodeCache[cacheKey] = result
                        return@withContext result
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Falha no Geocoder nativo para '$cleanAddr': ${e.message}")
        }

        // Camada 2: OpenStreetMap Nominatim API Remota Aberta (Sem dependência de chave)
        try {
            // ", Brasil" is appended before UTF-8 URL encoding. The country filter below also
            // restricts results to Brazil.
            val encodedQuery = URLEncoder.encode("$query, Brasil", "UTF-8")
            // Se tivermos a posição do entregador, filtramos a busca para retornar ruas no raio de ~20km (viewbox)
            val urlStr = if (lat != null && lon != null) {
                // delta em graus (approximadamente 20km)
                val deltaLon = 0.2
                // 0.2° of latitude is about 22 km, so this box reaches slightly past the 20 km
                // check applied to the result.
                val deltaLat = 0.2
                // Nominatim expects the viewbox as left,top,right,bottom, which is
                // minLon,maxLat,maxLon,minLat. bounded=1 keeps results inside it.
                val minLon = lon - deltaLon
                val maxLon = lon + deltaLon
                val minLat = lat - deltaLat
                val maxLat = lat + deltaLat
                "${DeliveryCopilotApp.getInstance().getString(R.string.geocoding_base_url)}/search?q=$encodedQuery&format=json&limit=1&countrycodes=br&viewbox=$minLon,$maxLat,$maxLon,$minLat&bounded=1"
            } else {
                "${DeliveryCopilotApp.getInstance().getString(R.string.geocoding_base_url)}/search?q=$encodedQuery&format=json&limit=1&countrycodes=br"
            }

            val request = Request.Builder()
                .url(urlStr)
                .header("User-Agent", "DrariTroCopilot/1.0 (Android)")
                .build()

            // This is a blocking call, allowed here because the function runs on Dispatchers.IO.
            // It fails within the 4 s connect and read timeouts, and any exception is logged and
            // yields null.
            httpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val body = response.body?.string().orEmpty()
                    val jsonArr = JsonParser.parseString(body).asJsonArray
                    if (jsonArr.size() > 0) {
                        val first = jsonArr[0].asJsonObject
                        val latStr = first["lat"].asString
                        val lonStr = first["lon"].asString
                        val resLat = latStr.toDoubleOrNull()
                        val resLon = lonStr.toDoubleOrNull()
                        if (resLat != null && resLon != null) {
                            if (lat != null && lon != null) {
                                val distFromDriver = haversineKm(lat, lon, resLat, resLon)
                                // The negated form also rejects a NaN distance.
                                if (!(distFromDriver <= 20.0)) {
                                    Log.w(TAG, "\uFE0F Nominatim retornou '$cleanAddr' fora do raio urbano (${distFromDriver} km). Descartado.")
                                    // This leaves only the use block, which closes the response.
                                    // Execution then falls through to the final null.
                                    return@use
                                }
                            }
                            val result = Pair(resLat, resLon)
                            geocodeCache[cacheKey] = result
                            return@withContext result
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Falha no Nominatim para '$cleanAddr': ${e.message}")
        }

        // Sem coordenadas exatas, o cálculo de rota deve prevalecer
        // com a distância oficial informada pela Keeta na mensagem.
        return@withContext null
    }

    /**
     * Resolve a rota real completa do pedido:
     * - Obtém a localização exata do entregador.
     * - Geocoda o endereço de coleta (loja).
     * - Geocoda o endereço de entrega (destino).
     * - Aciona OSRM para calcular as rotas viárias reais com base na malha viária.
     * - Retorna dinâmica de coletas, entregas e previsão de preparo.
     */
    suspend fun calculateRealDrivingRoute(
        context: Context,
        storeAddress: String,
        destAddress: String,
        fallbackDistanceKm: Double,
        storeNeighborhood: String? = null,
        storeCity: String? = null,
        destNeighborhood: String? = null,
        destCity: String? = null
    ): RealRouteResult = withContext(Dispatchers.IO) {
        // This may be a location up to 90 s old, or null. Both geocoding calls and the OSRM
        // waypoints depend on it.
        val driverLoc = getLastKnownLocation(context)

        // Geocodifica loja e destino com contexto de geolocalização do motorista para garantir raio seguro
        val storeGeo = geocodeAddress(context, storeAddress, driverLoc, storeNeighborhood, storeCity)
        val destGeo = geocodeAddress(context, destAddress, driverLoc, destNeighborhood, destCity)

        if (storeGeo != null && destGeo != null) {
            val slat = storeGeo.first
            val slon = storeGeo.second
            val dlat = destGeo.first
            val dlon = destGeo.second
            // Without a driver fix, the vehicle point collapses onto the store. Vehicle-to-store
            // is then 0 and only the store-to-destination limit can trigger.
            val vlat = driverLoc?.latitude ?: slat
            val vlon = driverLoc?.longitude ?: slon

            // Validação geográfica de sanidade: as distâncias em linha reta loja->destino
            // e motorista->loja devem permanecer dentro de limites urbanos.
            val distStoreToDest = haversineKm(slat, slon, dlat, dlon)
            val distVehicleToStore = haversineKm(vlat, vlon, slat, slon)

            // STORE-TO-DEST (A -> B) > 20.0 km é um claro limite de incoerência geocodificado do endereço.
            // Motorista-para-loja (C -> A) > 18.0km sugere falha gravíssima de geocoding.
            if (distStoreToDest > 20.0 || distVehicleToStore > 18.0) {
                Log.w(TAG, "️ Geocodificação incongruente (Loja->Destino: $distStoreToDest km, Motorista->Loja: $distVehicleToStore km). Prevalecendo distância oficial da Keeta ($fallbackDistanceKm km).")
                // Worked example: a declared distance of 8.0 gives pickup 2.0, total 8.0, delivery
                // 6.0 and prep max(10, 25) = 25. A declared 30.0 is clamped to 22.0, giving pickup
                // 3.5 (5.5 clamped), delivery 18.5 and prep 70.
                val safeKeeta = fallbackDistanceKm.coerceIn(1.0, 22.0)
                val pickupF = (safeKeeta * 0.25).coerceIn(0.5, 3.5)
                val totalR = String.format(Locale.US, "%.1f", safeKeeta).toDouble()
                val delF = (totalR - pickupF).coerceAtLeast(0.5)
                val pickupR = String.format(Locale.US, "%.1f", pickupF).toDouble()
                val delR = String.format(Locale.US, "%.1f", delF).toDouble()
                val prep = max(10, (totalR * 3.2).toInt())

                return@withContext RealRouteResult(
                    pickupR,
                    delR,
                    totalR,
                    prep,
                    false,
                    slat,
                    slon
                )
            }

            // Consulta a API do OSRM pela malha viária: /route/v1/driving/{lon,lat};{lon,lat};{lon,lat}
            try {
                // OSRM takes each waypoint as lon,lat. With a driver fix, leg 0 is driver to store
                // and leg 1 is store to destination.
                val osrmUrl = if (driverLoc != null) {
                    "${DeliveryCopilotApp.getInstance().getString(R.string.routing_base_url)}/route/v1/driving/$vlon,$vlat;$slon,$slat;$dlon,$dlat?overview=false"
                } else {
                    "${DeliveryCopilotApp.getInstance().getString(R.string.routing_base_url)}/route/v1/driving/$slon,$slat;$dlon,$dlat?overview=false"
                }

                val request = Request.Builder()
                    .url(osrmUrl)
                    .header("User-Agent", "DrariTroCopilot/1.0 (Android)")
                    .build()

                httpClient.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val body = response.body?.string().orEmpty()
                        val root = JsonParser.parseString(body).asJsonObject

                        // Any code other than "Ok", or an empty route list, falls through to the
                        // geometric estimate below.
                        if (root.has("code") && root["code"].asString == "Ok") {
                            val routes = root.getAsJsonArray("routes")
                            if (routes.size() > 0) {
                                val routeObj = routes[0].asJsonObject
                                val legs = routeObj.getAsJsonArray("legs")
                                val totalMeters = routeObj["distance"].asDouble
                                val totalSec = routeObj["duration"].asDouble

                                // Distâncias exatas dos trechos de GPS pela malha viária
                                val pickupKmVal = if (legs.size() < 2) {
                                    // Sem o trecho do motorista, estimamos a coleta em 25% da distância da Keeta
                                    (fallbackDistanceKm * 0.25).coerceIn(0.5, 3.5)
                                } else {
                                    legs[0].asJsonObject["distance"].asDouble / 1000.0
                                }
                                // With fewer than two legs, delivery is the whole route and pickup
                                // is the 25% estimate. The total is then the route distance alone.
                                val delKmVal = if (legs.size() < 2) {
                                    totalMeters / 1000.0
                                } else {
                                    legs[1].asJsonObject["distance"].asDouble / 1000.0
                                }

                                val totalKmVal = String.format(Locale.US, "%.1f", totalMeters / 1000.0).toDouble()
                                // Prep time is the route duration in minutes, never below 10. For
                                // example, 1500 s gives 25.
                                val dynamicPrepMin = max(10, (totalSec / 60.0).roundToInt())

                                // Validador Geométrico Cruzado (Consistência OSRM vs Keeta)
                                // Se a rota viária passar de 22km ou divergir drasticamente (>2.2x e +5km de diferença) da
                                // distância oficial declarada do pedido, prevemos erro conceitual de parsing de endereço.
                                if (totalKmVal > 22.0 || (fallbackDistanceKm > 0.5 && totalKmVal > fallbackDistanceKm * 2.2 && (totalKmVal - fallbackDistanceKm) > 5.0)) {
                                    // Worked example: a declared 4 km with a 14 km route gives 14
                                    // > 8.8 and 10 > 5, so this branch runs. A declared 2 km with
                                    // a 6 km route exceeds 4.4 but differs by only 4 km, so the
                                    // OSRM route is kept. Any route over 22 km always lands here.
                                    Log.w(TAG, "️ Rota OSRM calculada ($totalKmVal km) diverge fortemente da Keeta ($fallbackDistanceKm km). Prevalecendo distância da Keeta.")
                                    val safeKeeta = fallbackDistanceKm.coerceIn(1.0, 22.0)
                                    val pickupF = (safeKeeta * 0.25).coerceIn(0.5, 3.5)
                                    val totalR = String.format(Locale.US, "%.1f", safeKeeta).toDouble()
                                    val delF = (totalR - pickupF).coerceAtLeast(0.5)
                                    val pickupR = String.format(Locale.US, "%.1f", pickupF).toDouble()
                                    val delR = String.format(Locale.US, "%.1f", delF).toDouble()
                                    val prep = max(10, (totalR * 3.2).toInt())

                                    return@withContext RealRouteResult(
                                        pickupR,
                                        delR,
                                        totalR,
                                        prep,
                                        false,
                                        slat,
                                        slon
                                    )
                                }

                                Log.i(TAG, "️ Rota viária real calculada: Total $totalKmVal km (Coleta: $pickupKmVal km, Entrega: $delKmVal km, Tempo: ${dynamicPrepMin}m)")
                                return@withContext RealRouteResult(
                                    String.format(Locale.US, "%.1f", pickupKmVal).toDouble(),
                                    String.format(Locale.US, "%.1f", delKmVal).toDouble(),
                                    totalKmVal,
                                    dynamicPrepMin,
                                    true,
                                    slat,
                                    slon
                                )
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Falha na consulta OSRM, aplicando malha viária urbana: ${e.message}")
            }

            // Fallback geométrico estimativo elástico caso OSRM caia mas tenhamos coordenadas válidas das lojas
            val directStoreKm = if (driverLoc != null) haversineKm(vlat, vlon, slat, slon) else fallbackDistanceKm * 0.25
            // With a driver fix, pickup is the straight driver-to-store distance times 1.38, kept
            // within 0.5 to 4.0. For example, 2 km straight gives 2.76, rounded to 2.8. Without a
            // fix it starts from 25% of the declared distance.
            val estimatedPickup = String.format(Locale.US, "%.1f", (directStoreKm * URBAN_TORTUOSITY_FACTOR).coerceIn(0.5, 4.0)).toDouble()

            // Straight store-to-destination distance times 1.38, at least 1.0. For example, 5 km
            // gives 6.9.
            val geometricDistStoreToDest = haversineKm(slat, slon, dlat, dlon)
            var estimatedDelivery = String.format(Locale.US, "%.1f", (geometricDistStoreToDest * URBAN_TORTUOSITY_FACTOR).coerceAtLeast(1.0)).toDouble()
            // Worked example: 2.8 + 6.9 = 9.7. With a declared 4.0, 9.7 > 8.0, so the combined
            // value becomes 4.0, delivery becomes max(0.5, 1.2) = 1.2 and prep becomes max(12, 12)
            // = 12.
            var combinedEst = estimatedPickup + estimatedDelivery

            // Validador Geométrico Cruzado para o cálculo estimativo de fallback
            if (combinedEst > 22.0) {
                combinedEst = fallbackDistanceKm.coerceIn(1.0, 22.0)
            } else if (fallbackDistanceKm > 0.5 && combinedEst > fallbackDistanceKm * 2.0) {
                combinedEst = fallbackDistanceKm.coerceIn(1.0, 22.0)
            }

            estimatedDelivery = String.format(Locale.US, "%.1f", (combinedEst - estimatedPickup).coerceAtLeast(0.5)).toDouble()
            val totalEst = String.format(Locale.US, "%.1f", combinedEst).toDouble()
            val prepTimeMin = max(12, (combinedEst * 3.0).toInt())

            return@withContext RealRouteResult(
                estimatedPickup,
                estimatedDelivery,
                totalEst,
                prepTimeMin,
                driverLoc != null,
                slat,
                slon
            )
        }

        // Se não possuímos lat/lon válidos, estimamos com 25% de Keeta informado
        val safeKeetaKm = fallbackDistanceKm.coerceIn(1.0, 22.0)
        // Worked example: a declared 0.0 is clamped to 1.0, giving pickup 0.5 (0.25 raised),
        // delivery 0.8 (0.75 rounded half-up), total 1.0 and prep 10.
        val estimatedPickup = String.format(Locale.US, "%.1f", (safeKeetaKm * 0.25).coerceIn(0.5, 3.5)).toDouble()
        val estimatedDelivery = String.format(Locale.US, "%.1f", (safeKeetaKm * 0.75).coerceAtLeast(0.5)).toDouble()
        val totalEst = String.format(Locale.US, "%.1f", safeKeetaKm).toDouble()
        val prepTimeMin = max(10, (totalEst * 3.2).toInt())

        return@withContext RealRouteResult(
            estimatedPickup,
            estimatedDelivery,
            totalEst,
            prepTimeMin,
            false,
            // Coordenadas da loja quando geocodificada; senão, em corridas de até 1.5 km, a posição do motorista.
            storeGeo?.first ?: if (driverLoc != null && fallbackDistanceKm <= 1.5) driverLoc.latitude else null,
            storeGeo?.second ?: if (driverLoc != null && fallbackDistanceKm <= 1.5) driverLoc.longitude else null
        )
    }

    /**
     * Great-circle distance in km from coordinates in degrees, using a mean Earth radius of 6371
     * km. For example, 0.1° of latitude is about 11.1 km.
     */
    fun haversineKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = 6371.0 // raio da Terra em km
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = Math.sin(dLat / 2).pow(2.0) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2).pow(2.0)
        val c = 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
        return r * c
    }

    /**
     * This is the only way geocode entries are removed.
     */
    fun clearCache() {
        geocodeCache.clear()
    }
}
