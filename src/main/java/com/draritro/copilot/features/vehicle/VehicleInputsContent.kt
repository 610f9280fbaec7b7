/*
 * Renders the motorcycle model field above a row holding the consumption and fuel price fields,
 * each bound two-way to a string state that the caller owns. saveVehicle reads the model state
 * directly as both name and model, while the other two hold raw text that must be parsed before
 * saving.
 */
package com.draritro.copilot.features.vehicle

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalGasStation
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.TwoWheeler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
internal fun VehicleInputsContent(
    vehicleModelState: MutableState<String>,
    fuelConsumptionState: MutableState<String>,
    fuelPriceState: MutableState<String>
) {
    // Only this field passes a keyboard type explicitly and asks for a text keyboard; the two
    // fields in the row rely on VehicleInputField's default.
    VehicleInputField(
        "Modelo da Moto",
        vehicleModelState.value,
        { vehicleModelState.value = it },
        Icons.Default.TwoWheeler,
        keyboardType = KeyboardType.Text
    )
    Spacer(Modifier.height(10.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Modifier.weight(1f) is passed positionally inside the Row, giving both fields equal
        // shares of the width left after the 8 dp gap.
        VehicleInputField(
            "Consumo (km/l)",
            fuelConsumptionState.value,
            { fuelConsumptionState.value = it },
            Icons.Default.Speed,
            Modifier.weight(1f)
        )
        VehicleInputField(
            "Gasolina (R$/litro)",
            fuelPriceState.value,
            { fuelPriceState.value = it },
            Icons.Default.LocalGasStation,
            Modifier.weight(1f)
        )
    }
}
