/*
 * Account card meant to be placed inside a Column: a heading, a line with the user's name and
 * email read from SessionManager, and two full-width outlined buttons. It holds no state; both
 * clicks go unchanged to the caller's onOpenAccount and onLogout callbacks. The ColumnScope
 * receiver only limits where it can be called, since the body uses no scope-only modifiers.
 */
package com.draritro.copilot.features.settings

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draritro.copilot.core.theme.PurpleAccent
import com.draritro.copilot.core.theme.RedDanger
import com.draritro.copilot.core.theme.TextPrimary
import com.draritro.copilot.core.theme.TextSecondary
import com.draritro.copilot.network.SessionManager

@Composable
internal fun ColumnScope.SettingsAccountCard(
    context: Context,
    onOpenAccount: () -> Unit,
    onLogout: () -> Unit
) {
    // The Column sets no width itself, so the buttons' fillMaxWidth takes the width the parent
    // offers minus this 14dp padding.
    Column(modifier = Modifier.padding(14.dp)) {
        Text("Conta & Sessão Conectada", color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(4.dp))
        // Name and email are looked up through the context on every recomposition rather than
        // remembered, so the line shows whatever SessionManager returns at that moment.
        Text("Usuário: ${SessionManager.getUserFullName(context)} (${SessionManager.getUserEmail(context)})", color = TextSecondary, fontSize = 11.sp)
        Spacer(modifier = Modifier.height(12.dp))

        // Botão Gestor de Contas e Licença Premium
        OutlinedButton(
            onClick = onOpenAccount,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = PurpleAccent),
            border = BorderStroke(1.dp, PurpleAccent)
        ) {
            // The description is null because the Text beside the icon already labels the button
            // for accessibility.
            Icon(imageVector = Icons.Default.AccountCircle, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(modifier = Modifier.width(8.dp))
            Text("Gestor de Contas e Licença Premium", fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }

        Spacer(modifier = Modifier.height(8.dp))

        // Unlike the button above, no border is passed, so OutlinedButton's default border applies
        // and only the content turns red.
        OutlinedButton(
            onClick = onLogout,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = RedDanger)
        ) {
            // The AutoMirrored variant flips the exit arrow in right-to-left layouts.
            Icon(imageVector = Icons.AutoMirrored.Filled.ExitToApp, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(modifier = Modifier.width(8.dp))
            Text("Sair da Conta (Somente Gerenciador)", fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}
