/*
 * When invoked, resolves an order's destination to a target area in the background and publishes
 * the result through shared Compose state.
 */
package com.draritro.copilot.features.history

import android.content.Context
import androidx.compose.runtime.MutableState
import com.draritro.copilot.engine.geo.NeighborhoodService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implements () -> Unit so an instance can be passed straight to an onClick parameter; each
 * invocation launches a separate coroutine.
 */
internal class ResolveFullLocationAction(
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val item: OrderHistoryItem,
    private val targetToBlock: MutableState<Triple<String, Int, String>?>
) : () -> Unit {
    override fun invoke() {
        launchResolution()
    }

    private fun launchResolution() {
        coroutineScope.launch {
            val geoResult = NeighborhoodService.resolveFullLocation(context, item.destination)
            // Prefer a specific neighborhood; fall back to the raw destination unless it is a city or the generic region
            val targetStr = when {
                !geoResult.neighborhood.isBlank() && 
                geoResult.neighborhood != "Região de Entrega" && 
                !NeighborhoodService.isKnownCity(geoResult.neighborhood) -> {
                    geoResult.neighborhood
                }
                !NeighborhoodService.isKnownCity(item.destination) && 
                item.destination != "Região de Entrega" -> {
                    item.destination
                }
                else -> ""
            }
            // Writing this state is the only output. The middle value is always 3 and the third
            // keeps the unresolved destination. The first is empty when only a known city or the
            // generic region is available.
            targetToBlock.value = Triple(targetStr, 3, item.destination)
        }
    }
}
