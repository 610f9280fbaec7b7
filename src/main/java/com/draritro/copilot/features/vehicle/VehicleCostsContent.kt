/*
 * Renders a caption and a row of two per-kilometre cost fields, each bound two-way to a string
 * state that the caller owns. Values stay raw text here, and saveVehicle expects them to be parsed
 * into numbers before it is called.
 */
package com.draritro.copilot.features.vehicle

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.Build
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.draritro.copilot.core.theme.TextSecondary

@Composable
internal fun VehicleCostsContent(
    maintenanceCostPerKmState: MutableState<String>,
    tireCostPerKmState: MutableState<String>
) {
    Text(
        "Custo estimado de reposição de peças por cada km percorrido:",
        color = TextSecondary,
        fontSize = 11.sp
    )
    Spacer(Modifier.height(10.dp))
    // spacedBy leaves an 8 dp gap between the fields, and weight(1f) on each field splits the
    // remaining width evenly, so each field gets half.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The lambda overwrites the state on every keystroke, so the state holds exactly what was
        // typed, even empty or non-numeric text.
        VehicleInputField(
            "Óleo e Relação (R$/km)",
            maintenanceCostPerKmState.value,
            { maintenanceCostPerKmState.value = it },
            Icons.Default.Build,
            Modifier.weight(1f)
        )
        VehicleInputField(
            "Pneus e Pastilha (R$/km)",
            tireCostPerKmState.value,
            { tireCostPerKmState.value = it },
            Icons.Default.AttachMoney,
            Modifier.weight(1f)
        )
    }
}
