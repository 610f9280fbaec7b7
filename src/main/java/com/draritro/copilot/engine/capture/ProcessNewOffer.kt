/*
 * Takes a cleaned delivery offer and recomputes its pickup, delivery and total distances along
 * real roads. It then either rejects the offer locally, using block lists stored in
 * SharedPreferences, or sends it to the backend for scoring. A locally blocked offer gets a
 * synthetic DeliveryAnalyzeResponse that is shown in the overlay without any network call. A
 * successful response whose integrity token checks out is extended with an optional CoRoute
 * evaluation, then stored, recorded and shown, with the voice verdict posted to the main looper
 * after the overlay. Failures are only logged, except a 401 whose body mentions DEVICE_REVOKED,
 * which revokes the session and shows a toast.
 */
package com.draritro.copilot.engine.capture

import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.draritro.copilot.engine.audio.VoiceVerdictManager
import com.draritro.copilot.engine.coroute.CoRouteEvaluator
import com.draritro.copilot.engine.geo.LocationRouteService
import com.draritro.copilot.engine.geo.NeighborhoodService
import com.draritro.copilot.engine.service.RadarForegroundService
import com.draritro.copilot.engine.telemetry.LocalTelemetryManager
import com.draritro.copilot.network.ApiClient
import com.draritro.copilot.network.DeliveryAnalyzeRequest
import com.draritro.copilot.network.DeliveryAnalyzeResponse
import com.draritro.copilot.network.DestinationDetailsDto
import com.draritro.copilot.network.FinancialDetailsDto
import com.draritro.copilot.network.RestaurantDetailsDto
import com.draritro.copilot.network.SessionManager
import com.draritro.copilot.overlay.OverlayManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The signature goes unchanged to OverlayManager.show on both the blocked path and the scored
 * path; providerName is used only for the spoken verdict.
 */
internal suspend fun DeliveryAccessibilityService.analyzeNewOffer(
    cleanRequest: DeliveryAnalyzeRequest,
    prefs: SharedPreferences,
    signature: String,
    providerName: String
) {
    // 1. Distância base e bairros resolvidos para o cálculo da rota
    val baseDistance = cleanRequest.totalDistance ?: (cleanRequest.pickupDistance + cleanRequest.deliveryDistance)
    // Both ends are resolved here only to feed the route calculation; the block checks below
    // resolve them again from the updated request, whose restaurant and destination strings are
    // the same because copy changes only distance and time fields.
    val resLoc = NeighborhoodService.resolveFullLocation(this, cleanRequest.restaurant)
    val destLoc = NeighborhoodService.resolveFullLocation(this, cleanRequest.destination)
    // A neighborhood is passed only when it is neither the generic label "Região de Entrega" nor a
    // known city name, so the route service gets null instead of a city given as a neighborhood.
    val quickPickupNeighborhood = if (resLoc.neighborhood != "Região de Entrega" && !NeighborhoodService.isKnownCity(resLoc.neighborhood)) resLoc.neighborhood else null
    val quickPickupCity = resLoc.city
    val quickDeliveryNeighborhood = if (destLoc.neighborhood != "Região de Entrega" && !NeighborhoodService.isKnownCity(destLoc.neighborhood)) destLoc.neighborhood else null
    val quickDeliveryCity = destLoc.city

    // 2. Calcula a rota viária real
    val routeResult = LocationRouteService.calculateRealDrivingRoute(
        this,
        cleanRequest.restaurant,
        cleanRequest.destination,
        baseDistance,
        quickPickupNeighborhood,
        quickPickupCity,
        quickDeliveryNeighborhood,
        quickDeliveryCity
    )

    // 3. Atualiza a requisição com as distâncias e o tempo da rota calculada
    val request = cleanRequest.copy(
        pickupDistance = routeResult.pickupDistanceKm,
        deliveryDistance = routeResult.deliveryDistanceKm,
        totalDistance = routeResult.totalDistanceKm,
        estimatedMinutes = routeResult.estimatedMinutes
    )

    // If the copied field is null, the route result is used instead, so the arithmetic and
    // messages below always have a non-null distance.
    val totalDistance = request.totalDistance ?: routeResult.totalDistanceKm
    Log.i(TAG, "\uFE0F Rota viária recalculada: Total ${totalDistance} km (GPS: ${routeResult.isRealGpsCalculated})")

    // 4. Local block filters (restaurant, destination, origin)
    val blockedRestStr = prefs.getString("blocked_restaurants_str", "") ?: ""
    // Entries are comma separated and trimmed, and blanks are dropped, so " Pizza , ,Sushi"
    // becomes ["Pizza", "Sushi"]; an empty setting splits to [""], which the filter removes, so
    // nothing is blocked.
    val blockedRestList = blockedRestStr.split(",").map { it.trim() }.filter { it.isNotEmpty() }
    
    // contains already covers equals, so any restaurant whose name includes the entry matches: the
    // entry "Pizza" blocks "Pizza Centro".
    val isBlockedByName = blockedRestList.any { blocked ->
        request.restaurant.equals(blocked, ignoreCase = true) ||
        request.restaurant.contains(blocked, ignoreCase = true)
    }

    // The newer key is read first, and the neighborhoods key is used only when the newer key is
    // absent; a stored empty string does not fall back.
    val blockedDestStr = prefs.getString("blocked_destinations_str", null) ?: prefs.getString("blocked_neighborhoods_str", "") ?: ""
    val blockedDestList = blockedDestStr.split(",").map { it.trim() }.filter { it.isNotEmpty() }

    val destLocDetails = NeighborhoodService.resolveFullLocation(this, request.destination)

    // An entry that is a known city matches the resolved city, a neighborhood belonging to that
    // city, or the raw destination text; any other entry matches only as a substring of the
    // resolved neighborhood or the destination text.
    val matchesDestination: (String) -> Boolean = { blocked ->
        if (NeighborhoodService.isKnownCity(blocked)) {
            destLocDetails.city.equals(blocked, ignoreCase = true) ||
            NeighborhoodService.isNeighborhoodInCity(destLocDetails.neighborhood, blocked) ||
            NeighborhoodService.isNeighborhoodInCity(request.destination, blocked) ||
            request.destination.contains(blocked, ignoreCase = true)
        } else {
            destLocDetails.neighborhood.contains(blocked, ignoreCase = true) ||
            request.destination.contains(blocked, ignoreCase = true)
        }
    }

    val isBlockedByDestination = blockedDestList.any(matchesDestination)

    val blockedOriginsStr = prefs.getString("blocked_origins_str", "") ?: ""
    val blockedOriginsList = blockedOriginsStr.split(",").map { it.trim() }.filter { it.isNotEmpty() }
    val restLocDetails = NeighborhoodService.resolveFullLocation(this, request.restaurant)

    // Same matching rules as for destinations, applied to the pickup side, using the restaurant
    // string and its resolved location.
    val matchesOrigin: (String) -> Boolean = { blocked ->
        if (NeighborhoodService.isKnownCity(blocked)) {
            restLocDetails.city.equals(blocked, ignoreCase = true) ||
            NeighborhoodService.isNeighborhoodInCity(restLocDetails.neighborhood, blocked) ||
            NeighborhoodService.isNeighborhoodInCity(request.restaurant, blocked) ||
            request.restaurant.contains(blocked, ignoreCase = true)
        } else {
            restLocDetails.neighborhood.contains(blocked, ignoreCase = true) ||
            request.restaurant.contains(blocked, ignoreCase = true)
        }
    }

    val isBlockedByOrigin = blockedOriginsList.any(matchesOrigin)

    // Only one reason is reported, in a fixed priority: restaurant name first, then destination,
    // then origin.
    if (isBlockedByName || isBlockedByDestination || isBlockedByOrigin) {
        val reasonText = if (isBlockedByName) {
            "MOTIVO DE RECUSA: Restaurante '${request.restaurant}' está na sua lista de bloqueios!"
        } else if (isBlockedByDestination) {
            // The same predicate is applied again to find the matching entry, so a city entry can
            // be named in the message; for a neighborhood entry, the message shows the resolved
            // neighborhood, not the entry text.
            val matchedBlockedName = blockedDestList.firstOrNull(matchesDestination) ?: destLocDetails.neighborhood
            if (NeighborhoodService.isKnownCity(matchedBlockedName)) {
                "MOTIVO DE RECUSA: Cidade de entrega '$matchedBlockedName' está bloqueada nos Ajustes!"
            } else {
                "MOTIVO DE RECUSA: Bairro de entrega '${destLocDetails.neighborhood}' está bloqueado!"
            }
        } else {
            val matchedOriginName = blockedOriginsList.firstOrNull(matchesOrigin) ?: restLocDetails.neighborhood
            if (NeighborhoodService.isKnownCity(matchedOriginName)) {
                "MOTIVO DE RECUSA: Cidade de coleta '$matchedOriginName' está bloqueada nos Ajustes!"
            } else {
                "MOTIVO DE RECUSA: Bairro de coleta '${restLocDetails.neighborhood}' está bloqueado!"
            }
        }
        Log.w(TAG, "Oferta bloqueada pelo usuário: $reasonText")
        // No backend id exists for an offer that never leaves the device, so the id is built from
        // the current clock.
        val blockedTrackingId = "blocked_${System.currentTimeMillis()}"
        val customResponse = DeliveryAnalyzeResponse(
            offerId = blockedTrackingId,
            score = 6,
            recommendation = 6,
            financial = FinancialDetailsDto(
                grossValue = request.deliveryValue,
                totalDistance = totalDistance,
                valuePerKm = String.format(Locale.US, "%.2f", request.deliveryValue / totalDistance.coerceAtLeast(0.1)).toDouble(),
                estimatedHourly = 0.0,
                operationalCostPerKm = 0.5,
                estimatedOperationalCost = totalDistance * 0.5,
                estimatedProfit = request.deliveryValue - (totalDistance * 0.5),
                effectiveValuePerKmWithReturn = null
            ),
            restaurant = RestaurantDetailsDto(
                name = request.restaurant,
                status = 0,
                score = 0,
                estimatedWaitMinutes = 0,
                null
            ),
            destination = DestinationDetailsDto(
                name = destLocDetails.neighborhood,
                status = 0,
                score = 0,
                returnDemandScore = 0,
                null
            ),
            messages = listOf(reasonText),
            analyzedAt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(Date())
        )
        // The early return skips the API call, the state machine, telemetry, the notification
        // update and the voice verdict.
        OverlayManager.show(this, customResponse, signature)
        return
    }

    // 5. Request analysis from the backend API with the recalculated route distances
    try {
        Log.d(TAG, "Enviando oferta para processamento seguro na API oficial com rota viária real...")
        val authenticatedApi = ApiClient.api
        val networkResponse = authenticatedApi.analyzeDelivery(request)

        if (networkResponse.isSuccessful && networkResponse.body() != null) {
            val responseData = networkResponse.body()!!

            // Verify the response integrity token before showing anything
            if (!verifyIntegrityToken(responseData)) {
                // Returning here means that nothing is stored, shown or spoken for a response that
                // fails the token check.
                Log.w(TAG, " Falha de integridade criptográfica: token HMAC inválido ou payload adulterado! HUD bloqueado.")
                return
            }

            // CoRoute: análise opcional anexada à resposta quando disponível.
            val coRoute = CoRouteEvaluator.evaluate(this, request)
            // CoRoute is attached only to the copy that is recorded and displayed; the logged and
            // spoken score and recommendation are read from responseData.
            val finalResponse = if (coRoute != null) responseData.copy(coRoute = coRoute) else responseData

            Log.i(TAG, " Análise processada com sucesso pela API com assinatura íntegra! Score: ${responseData.score}/100 - Exibindo HUD... (CoRoute=${coRoute != null})")
            
            // Save the last analyzed offer id
            prefs.edit().putString("last_analyzed_offer_id", responseData.offerId).apply()
            
            // Update acceptance state machine with active offer context
            stateMachine.setActiveOffer(
                offerId = responseData.offerId,
                store = request.restaurant,
                value = request.deliveryValue,
                destination = request.destination,
                totalDistance = request.totalDistance
            )

            // Telemetria local com a resposta final (com a análise CoRoute acoplada, quando houver).
            LocalTelemetryManager.recordFromResponse(this, request, finalResponse)

            // Update the foreground service notification
            val radarTitle = if (coRoute != null) {
                "🔥 COMBINADA: R$ ${String.format(Locale.US, "%.2f", coRoute.combinedTotalValue)}"
            } else {
                "Score ${responseData.score}/100 • ${request.restaurant}"
            }
            // The notification title shows the combined CoRoute value when one exists, otherwise
            // the score; the body uses the recalculated request.totalDistance.
            RadarForegroundService.update(
                this,
                radarTitle,
                "R$ ${String.format(Locale.US, "%.2f", request.deliveryValue)} (${request.totalDistance} km -> ${request.destination})"
            )
            
            // Show the overlay HUD
            OverlayManager.show(this, finalResponse, signature)

            // Speak the verdict. show() runs on the main looper and first hides the previous HUD,
            // which stops the voice, so the verdict is posted after it.
            Handler(Looper.getMainLooper()).post {
                // Runs inside the posted block, so it executes after OverlayManager.show has
                // finished hiding the previous HUD; coRoute may be null, and is passed through as
                // is.
                VoiceVerdictManager.speakVerdict(
                    this,
                    providerName,
                    request.deliveryValue,
                    totalDistance,
                    responseData.score,
                    responseData.restaurant.estimatedWaitMinutes,
                    responseData.recommendation,
                    coRoute
                )
            }
        } else {
            if (networkResponse.code() == 401) {
                // Reading the error body can throw. A failed read is treated as an empty body,
                // which is never taken for a revocation.
                val errorBodyStr = try { networkResponse.errorBody()?.string() ?: "" } catch (e: Exception) { "" }
                if (errorBodyStr.contains("DEVICE_REVOKED", ignoreCase = true)) {
                    Log.e(TAG, "Sessão revogada (DEVICE_REVOKED). Outro dispositivo conectou nesta conta.")
                    SessionManager.notifySessionRevoked()
                    // The toast is posted to the main looper so that it is created on the UI
                    // thread, whatever thread this coroutine runs on.
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(
                            applicationContext,
                            "Sua conta foi conectada em outro aparelho.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                } else {
                    Log.w(TAG, "API retornou 401 (token possivelmente expirado, mas não é revogação por outro aparelho): $errorBodyStr")
                }
            } else {
                // Any non-401 failure code ends here. So does a 2xx response with a null body,
                // which is logged as an error with its success code.
                Log.e(TAG, " Erro retornado pela API: Código ${networkResponse.code()}")
            }
        }
    } catch (e: Exception) {
        // Any exception inside the try block, including ones from token verification, CoRoute or
        // telemetry, is logged and swallowed, so nothing is shown or spoken; exceptions thrown
        // earlier, in the route or block checks, are not caught here.
        Log.e(TAG, " Falha ao conectar à API oficial: ${e.message}", e)
    }
}
