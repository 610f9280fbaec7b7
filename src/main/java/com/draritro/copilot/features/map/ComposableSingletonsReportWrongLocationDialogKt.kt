package com.draritro.copilot.features.map

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.draritro.copilot.core.theme.TextMuted

// Shared static composable slot contents for the wrong-location report dialog.
object ComposableSingletonsReportWrongLocationDialogKt {

    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            contentDescription = "Fechar",
            modifier = Modifier.size(18.dp),
            tint = TextMuted
        )
    }

    /**
     * This is the same hint text as the map screen's wrongLocationHint but with no ColumnScope receiver.
     * Edit both if the wording changes.
     */
    internal val wrongLocationHint: @Composable () -> Unit = {
            Text(
                "Ex: A pizzaria fica a 1km daqui, na Av. Principal nº 250, o pino atual caiu numa praça vazia...",
                color = TextMuted,
                fontSize = 12.sp
            )
        }

    /**
     * This matches the map screen's cancelLabel in text, colour and 13.sp size. Keep them in step.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
                Text("Cancelar", color = TextMuted, fontSize = 13.sp)
            }
}
