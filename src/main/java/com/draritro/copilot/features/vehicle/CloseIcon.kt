/*
 * Draws the standard close icon in the secondary text tint, labelled "Fechar" for screen readers.
 */
package com.draritro.copilot.features.vehicle

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.draritro.copilot.core.theme.TextSecondary

@Composable
internal fun CloseIcon() {
    Icon(Icons.Default.Close, "Fechar", tint = TextSecondary)
}
