/*
 * Draws an 18 dp search glyph tinted with the cyan accent.
 */
package com.draritro.copilot.features.vehicle

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draritro.copilot.core.theme.CyanAccent

@Composable
internal fun SearchIcon() {
    // A null contentDescription marks the icon as decorative, so screen readers announce nothing
    // for it.
    Icon(Icons.Default.Search, null, modifier = Modifier.size(18.dp), tint = CyanAccent)
}
