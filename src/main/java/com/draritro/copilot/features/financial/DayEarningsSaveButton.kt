/*
 * Save button for a single day's earnings: it parses the dialog's text, stores the value for that
 * day's date, bumps the shared refresh counter so observers recompute, then closes the dialog by
 * clearing its selected day.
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
fun DayEarningsSaveButton(
    context: Context,
    dayStatus: DayFinancialStatus,
    dayInput: MutableState<String>,
    refreshTrigger: MutableIntState,
    showDayEarningsDialog: MutableState<DayFinancialStatus?>
) {
    Button(
        onClick = {
            FinancialManager.setEarningForDate(context, dayStatus.date, dayInput.value.replace(",", ".").toDoubleOrNull() ?: 0.0)
            refreshTrigger.intValue++
            showDayEarningsDialog.value = null
        },
        colors = ButtonDefaults.buttonColors(containerColor = NeonGreen)
    ) { Text("Salvar", fontWeight = FontWeight.Bold, color = Color.Black) }
}
