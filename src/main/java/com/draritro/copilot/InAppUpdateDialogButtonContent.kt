/*
 * Draws the inside of an update button row: a cloud-download icon, an 8dp gap and a label. The
 * label reads as a retry once errorMessage holds any non-null value, and as the automatic-update
 * text otherwise. Icon and label are white when isMandatory is true and black otherwise. Because
 * errorMessage is read during composition, setting it elsewhere recomposes this content.
 */
package com.draritro.copilot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class InAppUpdateDialogButtonContent(
    private val isMandatory: Boolean,
    private val errorMessage: MutableState<String?>
) {
    /**
     * As a member extension on RowScope, it can only be called where both this object and a
     * RowScope receiver are in scope.
     */
    @Composable
    operator fun RowScope.invoke() {
        Icon(Icons.Default.CloudDownload, contentDescription = null, modifier = Modifier.size(20.dp), tint = if (isMandatory) Color.White else Color.Black)
        Spacer(Modifier.width(8.dp))
        Text(
            if (errorMessage.value != null) "Tentar Baixar Novamente" else "Atualizar Automaticamente",
            color = if (isMandatory) Color.White else Color.Black, fontWeight = FontWeight.Black, fontSize = 14.sp
        )
    }

}
