/*
 * Save button for the monthly target dialog; whatever the input, it bumps the shared refresh
 * counter and closes the dialog afterwards.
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
fun EditTargetSaveButton(
    context: Context,
    inputTarget: MutableState<String>,
    refreshTrigger: MutableIntState,
    showEditTargetDialog: MutableState<Boolean>
) {
    Button(
        onClick = {
            val v = inputTarget.value.replace(",", ".").toDoubleOrNull()
            if (v != null && v > 0.0) {
                FinancialManager.setMonthlyTarget(context, v)
            } else if (inputTarget.value.isBlank()) {
                // An empty field clears the target
                FinancialManager.setMonthlyTarget(context, 0.0)
            }
            refreshTrigger.intValue++
            showEditTargetDialog.value = false
        },
        colors = ButtonDefaults.buttonColors(containerColor = NeonGreen)
    ) { Text("Salvar", fontWeight = FontWeight.Bold, color = Color.Black) }
}
