/*
 * Resolves a restaurant name to its neighborhood and stores it as a kind-2 block target together
 * with the name.
 */
package com.draritro.copilot.features.history

import android.content.Context
import androidx.compose.runtime.MutableState
import com.draritro.copilot.engine.geo.NeighborhoodService

internal suspend fun resolveRestaurantNameTarget(
    context: Context,
    restaurantName: String,
    targetToBlock: MutableState<Triple<String, Int, String>?>
) {
    val location = NeighborhoodService.resolveFullLocation(context, restaurantName)
    // Unlike the destination variant, an unusable neighborhood becomes empty here rather than
    // falling back to the name.
    val neighborhood = location.neighborhood
        .takeIf { it.isNotBlank() && it != "Região de Entrega" && !NeighborhoodService.isKnownCity(it) }
        .orEmpty()
    targetToBlock.value = Triple(neighborhood, 2, restaurantName)
}
