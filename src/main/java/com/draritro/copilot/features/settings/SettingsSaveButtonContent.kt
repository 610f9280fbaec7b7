/*
 * Draws the icon and label shown inside the settings save button, where the caller passes its
 * RowScope and owns the isSaving flag that picks the label.
 */
package com.draritro.copilot.features.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class SettingsSaveButtonContent(
    private val isSaving: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // A null content description marks the icon as decorative, leaving the label below as the
        // spoken text.
        Icon(Icons.Default.Save, null, modifier = Modifier.padding(end = 8.dp), tint = Color.Black)
        // Reading isSaving.value here makes the label recompose when the caller flips it, so it
        // shows the saving text while the flag is true.
        Text(
            if (isSaving.value) "Salvando..." else "Salvar Bloqueios",
            color = Color.Black,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
