/*
 * Builds a lazy-list item for the "Desvantajosas" filter chip, which counts as selected while the
 * shared filter index is 3.
 */
package com.draritro.copilot.features.history

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import com.draritro.copilot.core.theme.RedDanger

internal fun desvantajosasFilterItem(
    selectedFilter: MutableIntState,
    currentPage: MutableIntState
): @Composable LazyItemScope.() -> Unit = {
    val redDanger = RedDanger
    HistoryFilterChip(
        label = "Desvantajosas",
        selected = selectedFilter.intValue == 3,
        accentColor = RedDanger,
        icon = redDanger,
        onClick = remember {
            {
                // Setting the index to 3 and the page to 1 together means this filter's results
                // start from their first page.
                selectedFilter.intValue = 3
                currentPage.intValue = 1
            }
        }
    )
}
