/*
 * A no-argument callback that sets a kind-1 block target using the item's restaurant as both the
 * first and third element.
 */
package com.draritro.copilot.features.history

import androidx.compose.runtime.MutableState

internal class TargetBlockAction(
    private val item: OrderHistoryItem,
    private val targetToBlock: MutableState<Triple<String, Int, String>?>
) : Function0<Unit> {
    override fun invoke() {
        targetToBlock.value = Triple(item.restaurant, 1, item.restaurant)
    }
}
