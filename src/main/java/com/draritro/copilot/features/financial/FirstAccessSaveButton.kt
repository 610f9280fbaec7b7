/*
 * Confirm button of the first-access dialog: it may store an initial monthly target, then marks
 * first access done and hides the dialog, so the dialog is dismissed even when no valid target was
 * typed.
 */
package com.draritro.copilot.features.financial

import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.draritro.copilot.core.theme.NeonGreen

@Composable
fun FirstAccessSaveButton(
    context: Context,
    inputFirstTarget: MutableState<String>,
    refreshTrigger: MutableIntState,
    showFirstAccessDialog: MutableState<Boolean>
) {
    Button(
        onClick = {
            val v = inputFirstTarget.value.replace(",", ".").toDoubleOrNull()
            if (v != null && v > 0.0) {
                FinancialManager.setMonthlyTarget(context, v)
                // A refresh is requested only when a target was actually saved.
                refreshTrigger.intValue++
            }
            FinancialManager.setFinancesFirstAccessDone(context)
            showFirstAccessDialog.value = false
        },
        colors = ButtonDefaults.buttonColors(containerColor = NeonGreen)
    ) { Text("Vamos lá!", fontWeight = FontWeight.Bold, color = Color.Black) }
}
