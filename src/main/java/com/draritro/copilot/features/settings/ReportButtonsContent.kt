/*
 * Shows a short help text, a spacer and a row of two equal-width buttons for reporting an app
 * error or a wrongly placed location. Pressing a button only sets its caller-owned MutableState
 * flag to true, so whatever reads those flags decides which dialog opens. invoke emits its three
 * pieces directly into the caller's layout scope, with no container of its own, so the caller's
 * layout arranges them.
 */
package com.draritro.copilot.features.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draritro.copilot.core.theme.CyanAccent
import com.draritro.copilot.core.theme.RedDanger
import com.draritro.copilot.core.theme.TextSecondary

/**
 * Both flags belong to the caller; this class only ever writes true to them and never resets them,
 * so closing a dialog must set its flag back to false elsewhere.
 */
internal class ReportButtonsContent(
    private val isReportIssueDialogOpen: MutableState<Boolean>,
    private val isReportLocationDialogOpen: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        Text(text = "Encontrou algum erro no aplicativo, falha no GPS ou viu uma pizzaria/loja marcando no local errado? Avise a equipe técnica para que possamos corrigir ou remover do mapa.", color = TextSecondary, fontSize = 11.sp, lineHeight = 15.sp, modifier = Modifier)
        Spacer(Modifier.height(12.0.dp))
        // This single 8 dp value sets both the gap between the two buttons and each button's inner
        // padding, so changing it rescales both together.
        val buttonSpacing = 8.0.dp
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(buttonSpacing), verticalAlignment = Alignment.Top) {
            // With weight(1f) on both buttons they split the row's width left after the 8 dp gap
            // evenly; for example, a 300 dp row gives each button 146 dp.
            Button(
                onClick = { isReportIssueDialogOpen.value = true },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = CyanAccent, contentColor = Color.Black),
                contentPadding = PaddingValues(horizontal = buttonSpacing, vertical = buttonSpacing)
            ) {
                Text(text = "Reportar Erro", fontSize = 12.sp)
            }
            // The outline uses RedDanger at 60% alpha, so it reads lighter than the full-strength
            // red label.
            OutlinedButton(
                onClick = { isReportLocationDialogOpen.value = true },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = RedDanger),
                border = BorderStroke(1.dp, RedDanger.copy(alpha = 0.6f)),
                contentPadding = PaddingValues(horizontal = buttonSpacing, vertical = buttonSpacing)
            ) {
                Text(text = "Local Errado", fontSize = 12.sp)
            }
        }
    }
}
