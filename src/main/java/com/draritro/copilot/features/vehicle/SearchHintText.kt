/*
 * Renders the model search field's fixed hint as small 12 sp text in the secondary colour.
 */
package com.draritro.copilot.features.vehicle

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.draritro.copilot.core.theme.TextSecondary

@Composable
internal fun SearchHintText() {
    Text("Buscar modelo (ex: PCX, CG, Bros, Mottu...)", color = TextSecondary, fontSize = 12.sp)
}
