/*
 * Red confirm button for the close-app dialog. A click first sets the shared dialog flag to false,
 * then passes the given context to RadarForegroundService.closeEntireApp. The caller owns both the
 * context and the flag.
 */
package com.draritro.copilot.features.settings

import android.content.Context
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.draritro.copilot.core.theme.RedDanger
import com.draritro.copilot.engine.service.RadarForegroundService

@Composable
internal fun CloseAppButton(
    context: Context,
    showCloseAppDialog: MutableState<Boolean>
) {
    // The flag is cleared before closeEntireApp runs, so the dialog is already dismissed in state
    // whatever that call does next.
    Button(
        onClick = {
            showCloseAppDialog.value = false
            RadarForegroundService.closeEntireApp(context)
        },
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = RedDanger
        )
    ) {
        Text("Sair", fontWeight = FontWeight.Bold)
    }
}
