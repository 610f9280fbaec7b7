/*
 * Renders a bottom navigation bar with one item per entry in items and highlights the item whose
 * index equals selectedIndex. Tapping an item writes its index into the shared MutableIntState,
 * which the caller owns. Because intValue is read during composition, the bar then recomposes and
 * moves the highlight. icons is indexed in step with items, so it must hold at least as many
 * entries, or icons[index] throws IndexOutOfBoundsException. Selected items take their colors from
 * themeMode, and the others use TextSecondary.
 */
package com.draritro.copilot

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.draritro.copilot.core.theme.AppThemeMode
import com.draritro.copilot.core.theme.TextSecondary

internal class MainAppScaffoldNavigationBar(
    private val themeMode: AppThemeMode,
    private val items: List<String>,
    private val selectedIndex: MutableIntState,
    private val icons: List<ImageVector>
) {
    @Composable
    operator fun invoke() {
        NavigationBar(
            containerColor = themeMode.surface,
            tonalElevation = 8.dp,
            modifier = Modifier.height(64.dp)
        ) {
            // If selectedIndex holds a value outside 0 until items.size, for example -1, no item
            // is shown as selected.
            items.forEachIndexed { index, item ->
                val selected = selectedIndex.intValue == index

                val inactiveColor = TextSecondary
                // Selected items use the theme primary color for both icon and text. The indicator
                // behind the icon uses that same color at 15% alpha.
                val specializedColors = NavigationBarItemDefaults.colors(
                    selectedIconColor = themeMode.primary,
                    selectedTextColor = themeMode.primary,
                    indicatorColor = themeMode.primary.copy(alpha = 0.15f),
                    unselectedIconColor = inactiveColor,
                    unselectedTextColor = inactiveColor,
                )

                // Keyed on index, this keeps the same click lambda across recompositions of this
                // slot. The lambda captures the state object rather than its value, so each tap
                // writes the live state.
                val onClick = remember(index) {
                    {
                        selectedIndex.intValue = index
                    }
                }

                // The icon's contentDescription reuses the item label, so accessibility services
                // announce the same text that is shown.
                NavigationBarItem(
                    selected = selected,
                    onClick = onClick,
                    icon = {
                        Icon(
                            imageVector = icons[index],
                            contentDescription = item,
                            modifier = Modifier.size(22.dp)
                        )
                    },
                    label = {
                        val textWeight = if (selected) FontWeight.Bold else FontWeight.Medium
                        Text(
                            item,
                            fontSize = 11.sp,
                            fontWeight = textWeight,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false
                        )
                    },
                    colors = specializedColors
                )
            }
        }
    }

}
