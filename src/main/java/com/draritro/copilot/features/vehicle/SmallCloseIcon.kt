/*
 * Draws a 16 dp close glyph in the secondary text tint, smaller than CloseIcon and with no label.
 */
package com.draritro.copilot.features.vehicle

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draritro.copilot.core.theme.TextSecondary

@Composable
internal fun SmallCloseIcon() {
    // Because the description is null, screen readers skip this icon, so a clickable parent has to
    // describe the action itself.
    Icon(Icons.Default.Close, null, modifier = Modifier.size(16.dp), tint = TextSecondary)
}
