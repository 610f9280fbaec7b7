package com.draritro.copilot.features.history

import android.content.Context
import androidx.compose.runtime.MutableState
import com.draritro.copilot.engine.geo.NeighborhoodService

internal suspend fun resolveDNameTarget(
    context: Context,
    dName: String,
    targetToBlock: MutableState<Triple<String, Int, String>?>
) {
    val location = NeighborhoodService.resolveFullLocation(context, dName)
    // The name itself is only a usable fallback when it is neither a known city nor the
    // placeholder region; otherwise it becomes empty.
    val addressN = if (NeighborhoodService.isKnownCity(dName) || dName == "Região de Entrega") {
        ""
    } else {
        dName
    }
    // Prefer the resolved neighborhood; otherwise fall back to the name itself
    val addressN2 = location.neighborhood
        .takeIf { it.isNotBlank() && it != "Região de Entrega" && !NeighborhoodService.isKnownCity(it) }
        ?: addressN
    targetToBlock.value = Triple(addressN2, 3, dName)
}
