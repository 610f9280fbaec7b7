package com.draritro.copilot.features.history

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.draritro.copilot.core.theme.CyanAccent

/**
 * Filter 0 is the unfiltered view, so the label counts the whole history.
 */
internal fun allFilterItem(
    historyList: SnapshotStateList<OrderHistoryItem>,
    selectedFilter: MutableIntState,
    currentPage: MutableIntState
): @Composable LazyItemScope.() -> Unit = {
    HistoryFilterChip(
        label = "Todos (${historyList.size})",
        selected = selectedFilter.intValue == 0,
        accentColor = CyanAccent,
        onClick = remember {
            {
                selectedFilter.intValue = 0
                // Back to page 1, because the old page may not exist under the new filter.
                currentPage.intValue = 1
            }
        }
    )
}
