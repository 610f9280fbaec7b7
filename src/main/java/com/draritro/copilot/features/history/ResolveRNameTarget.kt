package com.draritro.copilot.features.history

import android.content.Context
import androidx.compose.runtime.MutableState
import com.draritro.copilot.engine.geo.NeighborhoodService

internal suspend fun resolveRNameTarget(
    context: Context,
    rName: String,
    targetToBlock: MutableState<Triple<String, Int, String>?>
) {
    val location = NeighborhoodService.resolveFullLocation(context, rName)
    // Blank, placeholder-region or city-level results count as no neighborhood, so an empty string
    // is stored instead.
    val addressN = location.neighborhood
        .takeIf { it.isNotBlank() && it != "Região de Entrega" && !NeighborhoodService.isKnownCity(it) }
        .orEmpty()
    targetToBlock.value = Triple(addressN, 2, rName)
}
