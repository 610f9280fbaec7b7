/*
 * Builds a lazy-list item for the "Vantajosas" filter chip, which counts as selected while the
 * shared filter index is 1.
 */
package com.draritro.copilot.features.history

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import com.draritro.copilot.core.theme.NeonGreen

internal fun vantajosasFilterItem(
    selectedFilter: MutableIntState,
    currentPage: MutableIntState
): @Composable LazyItemScope.() -> Unit = {
    val neonGreen = NeonGreen
    HistoryFilterChip(
        label = "Vantajosas",
        selected = selectedFilter.intValue == 1,
        accentColor = NeonGreen,
        icon = neonGreen,
        onClick = remember {
            {
                // Setting the index to 1 and the page to 1 together means this filter's results
                // start from their first page.
                selectedFilter.intValue = 1
                currentPage.intValue = 1
            }
        }
    )
}
