package com.draritro.copilot.features.history

import android.content.Context
import androidx.compose.runtime.MutableState
import com.draritro.copilot.engine.geo.NeighborhoodService

internal suspend fun resolveRestaurantTarget(
    context: Context,
    item: OrderHistoryItem,
    targetToBlock: MutableState<Triple<String, Int, String>?>
) {
    val location = NeighborhoodService.resolveFullLocation(context, item.restaurant)
    val neighborhood = location.neighborhood
        .takeIf { it.isNotBlank() && it != "Região de Entrega" && !NeighborhoodService.isKnownCity(it) }
        .orEmpty()
    // Kind 2, as for a restaurant-name target. The neighborhood stays empty when only a city or placeholder
    // resolved.
    targetToBlock.value = Triple(neighborhood, 2, item.restaurant)
}
