/*
 * Small cyan price label for a preset amount; toInt drops the fraction, so 99.9 shows as "R$ 99".
 */
package com.draritro.copilot.features.financial

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.draritro.copilot.core.theme.CyanAccent

@Composable
fun RowScope.PresetLabel(preset: Double) {
    Text("R$ ${preset.toInt()}", color = CyanAccent, fontSize = 11.sp)
}
