/*
 * Renders three equal-width strategy chips that act as a single choice bound to a caller-owned
 * MutableIntState holding 1, 2 or 3.
 */
package com.draritro.copilot.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SettingsStrategyRow(
    private val selectedStrategy: MutableIntState,
) {
    /**
     * Each chip is marked selected when the state equals its own number, and its click writes that
     * number, so with intValue 2 only the middle chip is selected and tapping the first sets it to
     * 1. Any value outside 1 to 3 leaves every chip unselected.
     */
    @Composable
    operator fun invoke() =
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            StrategyChip(
                "Mais Corridas",
                "Prioriza pegar mais chamados",
                selectedStrategy.intValue == 1,
                Modifier.weight(1f),
            ) { selectedStrategy.intValue = 1 }
            StrategyChip(
                "Equilibrado",
                "Equilíbrio de lucro e tempo",
                selectedStrategy.intValue == 2,
                Modifier.weight(1f),
            ) { selectedStrategy.intValue = 2 }
            StrategyChip(
                "Mais Seletivo",
                "Só aceita corridas muito boas",
                selectedStrategy.intValue == 3,
                Modifier.weight(1f),
            ) { selectedStrategy.intValue = 3 }
        }
}
