/*
 * Bold cyan preset label shown in thousands; integer division truncates, so 2500.0 shows as "R$
 * 2k" and 1999.0 as "R$ 1k".
 */
package com.draritro.copilot.features.financial

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.draritro.copilot.core.theme.CyanAccent

@Composable
fun RowScope.PresetThousandsLabel(preset: Double) {
    Text("R$ ${preset.toInt() / 1000}k", color = CyanAccent, fontSize = 11.sp, fontWeight = FontWeight.Bold)
}
