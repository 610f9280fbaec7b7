/*
 * Resolves a destination name to a neighborhood and publishes it as a kind-3 block target that
 * keeps the original name as its third element; it must be called from a coroutine.
 */
package com.draritro.copilot.features.history

import android.content.Context
import androidx.compose.runtime.MutableState
import com.draritro.copilot.engine.geo.NeighborhoodService

internal suspend fun resolveDestinationNameTarget(
    context: Context,
    destinationName: String,
    targetToBlock: MutableState<Triple<String, Int, String>?>
) {
    val location = NeighborhoodService.resolveFullLocation(context, destinationName)
    // A known city or the "Região de Entrega" placeholder gives an empty fallback, so only a more
    // specific name is reused.
    val fallbackName = if (NeighborhoodService.isKnownCity(destinationName) || destinationName == "Região de Entrega") {
        ""
    } else {
        destinationName
    }
    // Prefer the resolved neighborhood; otherwise fall back to the name itself
    val neighborhood = location.neighborhood
        .takeIf { it.isNotBlank() && it != "Região de Entrega" && !NeighborhoodService.isKnownCity(it) }
        ?: fallbackName
    // For example, if resolution yields only a city and the name is not a known city, the target
    // becomes (name, 3, name).
    targetToBlock.value = Triple(neighborhood, 3, destinationName)
}
