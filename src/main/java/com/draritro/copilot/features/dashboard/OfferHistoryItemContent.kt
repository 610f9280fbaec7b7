/*
 * Renders the list entry at an index as an offer history card followed by an 8 dp spacer; each
 * entry must be an OfferHistoryItem, since it is cast directly.
 */
package com.draritro.copilot.features.dashboard

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class OfferHistoryItemContent(private val items: List<Any?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i] as OfferHistoryItem
        OfferHistoryCard(item)
        Spacer(Modifier.height(8.dp))
    }
}
