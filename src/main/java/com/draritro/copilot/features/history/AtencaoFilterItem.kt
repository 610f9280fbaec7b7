/*
 * Builds a lazy-list item for the "Atenção" filter chip, which counts as selected while the shared
 * filter index is 2.
 */
package com.draritro.copilot.features.history

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import com.draritro.copilot.core.theme.AmberWarning

internal fun atencaoFilterItem(
    selectedFilter: MutableIntState,
    currentPage: MutableIntState
): @Composable LazyItemScope.() -> Unit = {
    val amberWarning = AmberWarning
    HistoryFilterChip(
        label = "Atenção",
        selected = selectedFilter.intValue == 2,
        accentColor = AmberWarning,
        icon = amberWarning,
        onClick = remember {
            {
                // Choosing this filter also resets the page to 1, so the filtered list opens on
                // its first page.
                selectedFilter.intValue = 2
                currentPage.intValue = 1
            }
        }
    )
}
