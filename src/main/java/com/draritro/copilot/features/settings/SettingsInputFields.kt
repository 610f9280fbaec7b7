/*
 * Renders four editable money thresholds as two rows of two equal-width text fields, reading and
 * writing the caller-owned MutableState strings passed to the constructor. Each keystroke stores
 * the raw text back into its state with no parsing or checks, so the caller must convert and
 * validate these strings itself, for example when saving.
 */
package com.draritro.copilot.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

internal class SettingsInputFields(
    private val minValPerKm: MutableState<String>,
    private val minDeliveryVal: MutableState<String>,
    private val targetHourly: MutableState<String>,
    private val minProfit: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // Row, Spacer and Row are emitted straight into the caller's layout, so they stack
        // vertically only when invoke is called inside a vertical container such as a Column.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Weight 1f on both fields splits the row width evenly after the 8 dp gap, and Decimal
            // only picks the soft keyboard without stopping other characters from being typed.
            OutlinedTextFieldCustom(
                minValPerKm.value,
                { minValPerKm.value = it },
                "Valor Mín. R$/km",
                Modifier.weight(1f),
                KeyboardType.Decimal,
            )
            OutlinedTextFieldCustom(
                minDeliveryVal.value,
                { minDeliveryVal.value = it },
                "Valor Mín. da Corrida (R$)",
                Modifier.weight(1f),
                KeyboardType.Decimal,
            )
        }
        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedTextFieldCustom(
                targetHourly.value,
                { targetHourly.value = it },
                "Meta de Ganho p/ Hora (R$)",
                Modifier.weight(1f),
                KeyboardType.Decimal,
            )
            OutlinedTextFieldCustom(
                minProfit.value,
                { minProfit.value = it },
                "Lucro Livre Mínimo (R$)",
                Modifier.weight(1f),
                KeyboardType.Decimal,
            )
        }
    }
}
