/*
 * A no-argument callback that, when invoked, marks its history item as the one selected for
 * detail.
 */
package com.draritro.copilot.features.history

import androidx.compose.runtime.MutableState

internal class SelectDetailAction(
    private val item: OrderHistoryItem,
    private val selectedItemForDetail: MutableState<OrderHistoryItem?>
) : Function0<Unit> {
    override fun invoke() {
        selectedItemForDetail.value = item
    }
}
