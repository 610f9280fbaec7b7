/*
 * Lets the user choose one of four overlay layouts, each identified by an integer from 1 to 4. The
 * chosen number is stored both in selectedOverlayStyleState and under the "overlay_style"
 * preference key. Each card's isSelected compares its own number with the state, so exactly one
 * card gets isSelected = true when the state holds 1 to 4, and none does for any other value.
 */
package com.draritro.copilot.features.settings

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draritro.copilot.core.theme.TextSecondary

/**
 * Holds no selection of its own; the value lives in the caller-owned MutableIntState, so the
 * caller decides which style starts out selected.
 */
internal class OverlayStyleContent(
    private val selectedOverlayStyleState: MutableIntState,
    private val prefs: SharedPreferences,
) {
    @Composable
    operator fun invoke() {
                Text("Escolha como os detalhes da corrida devem aparecer sobre os outros aplicativos:", fontSize = 11.sp, color = TextSecondary)
                Spacer(Modifier.height(8.dp))

                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Cards are listed as 2, 1, 3, 4, so screen order differs from the stored
                    // numbers; when reordering, keep each card's isSelected number and onClick
                    // number matched. Tapping this card sets the state to 2, which on
                    // recomposition marks it selected and the others not, then saves 2 with
                    // apply().
                    OverlayStyleSelectorCard(
                        title = "Visual Rápido (Recomendado)",
                        subtitle = "Decisão em 1 segundo: valor por km em destaque, lucro e rota",
                        isSelected = selectedOverlayStyleState.intValue == 2,
                        onClick = { selectedOverlayStyleState.intValue = 2; prefs.edit().putInt("overlay_style", 2).apply() }
                    )

                    OverlayStyleSelectorCard(
                        title = "Barra Discreta (Topo da Tela)",
                        subtitle = "Barra compacta no topo da tela para deixar o mapa 100% livre",
                        isSelected = selectedOverlayStyleState.intValue == 1,
                        onClick = { selectedOverlayStyleState.intValue = 1; prefs.edit().putInt("overlay_style", 1).apply() }
                    )

                    OverlayStyleSelectorCard(
                        title = "Card Tradicional",
                        subtitle = "Card direto ao ponto com valor, lucro e rota sem atrapalhar a navegação",
                        isSelected = selectedOverlayStyleState.intValue == 3,
                        onClick = { selectedOverlayStyleState.intValue = 3; prefs.edit().putInt("overlay_style", 3).apply() }
                    )

                    OverlayStyleSelectorCard(
                        title = "Card com Detalhes",
                        subtitle = "Mostra todos os cálculos e detalhes da corrida na tela",
                        isSelected = selectedOverlayStyleState.intValue == 4,
                        onClick = { selectedOverlayStyleState.intValue = 4; prefs.edit().putInt("overlay_style", 4).apply() }
                    )
                }
    }
}
