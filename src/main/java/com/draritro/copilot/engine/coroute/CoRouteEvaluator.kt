/*
 * Compares a new delivery offer with the active delivery held in DeliveryStateMachine's global
 * state and returns a verdict with combined value and distance figures. The work runs on the IO
 * dispatcher and returns null when no delivery is active or anything throws. Both destinations are
 * resolved to a neighborhood and city, then geocoded near the last known location. The detour
 * comes from the geocoded straight-line distance when both points resolve; otherwise it comes from
 * a neighborhood match or a share of the offer's distance. The detour size then picks EXCELLENT,
 * MODERATE or DIVERGENT, with Portuguese title and description text.
 */
package com.draritro.copilot.engine.coroute

import android.content.Context
import android.util.Log

import com.draritro.copilot.engine.geo.LocationRouteService
import com.draritro.copilot.engine.geo.NeighborhoodService
import com.draritro.copilot.engine.lifecycle.AppDeliveryState
import com.draritro.copilot.engine.lifecycle.DeliveryStateMachine
import com.draritro.copilot.network.CoRouteAnalysisDto
import com.draritro.copilot.network.DeliveryAnalyzeRequest

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * CoRouteEvaluator — Evaluates the compatibility of a new delivery offer with the current active delivery.
 * Heavy calculations are run on IO dispatcher.
 */
object CoRouteEvaluator {
    private const val TAG = "CoRouteEvaluator"

    /**
     * evaluate — Analisa o desvio entre o destino atual (em trânsito) e o destino da entrega em avaliação.
     * Retorna um DTO com veredito de compatibilidade (EXCELLENT, MODERATE, DIVERGENT).
     */
    suspend fun evaluate(
        context: Context,
        incomingOffer: DeliveryAnalyzeRequest
    ): CoRouteAnalysisDto? = withContext(Dispatchers.IO) {
        try {
            val currentState = DeliveryStateMachine.globalState.value
            // Only these five states count as having an active order; any other state returns null
            // before any resolving or geocoding.
            if (currentState != AppDeliveryState.ACCEPTED &&
                currentState != AppDeliveryState.GOING_TO_RESTAURANT &&
                currentState != AppDeliveryState.ARRIVED_AT_RESTAURANT &&
                currentState != AppDeliveryState.PICKED_UP &&
                currentState != AppDeliveryState.IN_DELIVERY
            ) {
                return@withContext null
            }

            // Dados da entrega atual (em uso)
            val currentStore = DeliveryStateMachine.globalStoreName.value ?: "Coleta 1"
            // The destination falls back to the customer address, then to a placeholder label that
            // is still geocoded like a real address.
            val currentDestination = DeliveryStateMachine.globalDestination.value
                ?: DeliveryStateMachine.globalCustomerAddress.value ?: "Destino 1"
            // When the state holds no value or distance, the defaults 10.0 and 3.5 are used in the
            // combined totals.
            val currentValue = DeliveryStateMachine.globalDeliveryValue.value ?: 10.0
            val currentDistance = DeliveryStateMachine.globalTotalDistance.value ?: 3.5

            // Dados da nova proposta
            val incomingStore = incomingOffer.restaurant
            val incomingDestination = incomingOffer.destination
            val incomingValue = incomingOffer.deliveryValue
            // Without a total distance, pickup plus delivery distance is used; this figure only
            // matters for the heuristic detour.
            val incomingDistance = incomingOffer.totalDistance ?: (incomingOffer.pickupDistance + incomingOffer.deliveryDistance)

            // Valor combinado da rota dupla
            val combinedValue = currentValue + incomingValue

            // Tenta resolver coordenadas e comparar proximidade usando a última localização conhecida
            val userLoc = LocationRouteService.getLastKnownLocation(context)
            val currentCoords = NeighborhoodService.resolveFullLocation(context, currentDestination)
            val incomingCoords = NeighborhoodService.resolveFullLocation(context, incomingDestination)

            val currentGeo = LocationRouteService.geocodeAddress(
                context, currentDestination, userLoc,
                neighborhood = currentCoords.neighborhood, city = currentCoords.city
            )
            val incomingGeo = LocationRouteService.geocodeAddress(
                context, incomingDestination, userLoc,
                neighborhood = incomingCoords.neighborhood, city = incomingCoords.city
            )

            var detourKm = 2.0 // Default moderado
            var sameRegion = false

            // 1. Verificação por mesmo bairro resolvido
            if (currentCoords.neighborhood.isNotBlank() && 
                incomingCoords.neighborhood.isNotBlank() && 
                (currentCoords.neighborhood.equals(incomingCoords.neighborhood, ignoreCase = true) ||
                 currentCoords.neighborhood.contains(incomingCoords.neighborhood, ignoreCase = true) ||
                 incomingCoords.neighborhood.contains(currentCoords.neighborhood, ignoreCase = true))) {
                // Reached when both neighborhoods are non-blank and equal, or one contains the
                // other ignoring case, such as "Centro" inside "Centro Sul"; sameRegion later
                // forces EXCELLENT.
                sameRegion = true
                detourKm = 0.8 // Mesma região, desvio suave
            }

            // 2. Se geocoding bem sucedido, calcula o desvio via haversine
            if (currentGeo != null && incomingGeo != null) {
                // A geocoded distance overrides the 0.8 neighborhood figure; it measures between
                // the two destinations, not from the courier.
                val straightLineKm = LocationRouteService.haversineKm(
                    currentGeo.first, currentGeo.second,
                    incomingGeo.first, incomingGeo.second
                )
                // A factor of 1.35 approximates road distance, so 2.0 km straight gives 2.7 km. If
                // either geocode fails and the neighborhoods differ, the detour is 45% of the
                // offer distance clamped to 1.2–5.0 km: 6 km gives 2.7 and 15 km gives 5.0.
                detourKm = straightLineKm * 1.35 // Curvas reais nas ruas
            } else if (!sameRegion) {
                // Estimativa heurística baseada na distância da nova proposta
                detourKm = (incomingDistance * 0.45).coerceIn(1.2, 5.0)
            }

            // Arredonda valores para exibição
            detourKm = Math.round(detourKm * 10.0) / 10.0
            // The detour is already rounded to one decimal, so the total adds that rounded figure:
            // 3.5 + 2.7 = 6.2 km.
            val combinedTotalDist = Math.round((currentDistance + detourKm) * 10.0) / 10.0
            // The result is rounded to cents, for example R$ 18.00 / 6.2 km = 2.90; totals of 0.1
            // km or less give 0.0 instead of dividing.
            val combinedValPerKm = if (combinedTotalDist > 0.1) Math.round(combinedValue / combinedTotalDist * 100.0) / 100.0 else 0.0

            // Classificação do Veredito do Desvio
            val verdict: String
            val title: String
            val subtitle: String

            // Because the detour has one decimal, the bands are: 2.2 or less is EXCELLENT, 2.3 to
            // 3.8 is MODERATE, and above 3.8 is DIVERGENT; sameRegion gives EXCELLENT regardless.
            if (detourKm <= 2.2 || sameRegion) {
                verdict = "EXCELLENT"
                title = "SUPER COMPENSA - MESMA ROTA"
                subtitle = "Destinos no mesmo corredor! Saldo sobe para R$ ${String.format(Locale.US, "%.2f", combinedValue)} com apenas +${String.format(Locale.US, "%.1f", detourKm)} km de desvio."
            } else if (detourKm <= 3.8) {
                verdict = "MODERATE"
                title = "DESVIO MEDIO - AVALIAR ESPERA"
                subtitle = "Destinos na mesma regiao (+${String.format(Locale.US, "%.1f", detourKm)} km). Saldo total R$ ${String.format(Locale.US, "%.2f", combinedValue)}. Verifique se a 2a loja nao atrasa a 1a."
            } else {
                verdict = "DIVERGENT"
                title = "NAO COMPENSA - CONTRAMAO"
                subtitle = "Destinos em direcoes opostas (+${String.format(Locale.US, "%.1f", detourKm)} km). Alto risco de atrasar a primeira entrega."
            }

            Log.i(TAG, "Co-Route Analysis: Active ($currentDestination) vs New ($incomingDestination) -> Detour=${detourKm}km, Combined=R$$combinedValue, Verdict=$verdict")

            // isCoRoute is always true here; having no active order or hitting a failure is
            // signalled by null, not by a false flag.
            return@withContext CoRouteAnalysisDto(
                isCoRoute = true,
                activeOrderStore = currentStore,
                activeOrderDestination = currentDestination,
                activeOrderValue = currentValue,
                newOrderValue = incomingValue,
                combinedTotalValue = combinedValue,
                estimatedDetourKm = detourKm,
                combinedTotalDistanceKm = combinedTotalDist,
                combinedValuePerKm = combinedValPerKm,
                verdict = verdict,
                verdictTitle = title,
                verdictDescription = subtitle
            )
        } catch (e: Exception) {
            // Exceptions from resolving, geocoding or formatting are logged and give the same null
            // as having no active delivery.
            Log.e(TAG, "Erro ao avaliar Co-Route", e)
            return@withContext null
        }
    }
}
