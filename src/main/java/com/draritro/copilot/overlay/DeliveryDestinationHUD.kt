/*
 * The customer's address after the pickup, full or compact (one line) as the courier toggles it.
 */
package com.draritro.copilot.overlay

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draritro.copilot.core.theme.CyanAccent
import com.draritro.copilot.core.theme.DarkBorderSubtle
import com.draritro.copilot.core.theme.DarkCard
import com.draritro.copilot.core.theme.TextPrimary
import com.draritro.copilot.core.theme.TextSecondary

@Composable
fun DeliveryDestinationHUD(
    street: String,
    number: String,
    complement: String,
    neighborhood: String,
    isMoveMode: Boolean,
    isCompact: Boolean,
    onToggleCompact: () -> Unit,
    onClose: () -> Unit
) {
    val streetLine = if (number.isNotBlank()) "$street, $number" else street
    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = DarkCard),
        border = BorderStroke(if (isMoveMode) 2.dp else 1.dp, if (isMoveMode) CyanAccent else DarkBorderSubtle),
        modifier = Modifier.width(if (isCompact) 260.dp else 320.dp)
    ) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = if (isCompact) "📍 $streetLine" else "📍 ENTREGAR EM",
                    color = if (isCompact) TextPrimary else CyanAccent,
                    fontSize = if (isCompact) 13.sp else 11.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    modifier = Modifier.weight(1f)
                )
                TextButton(onClick = onToggleCompact) {
                    Text(if (isCompact) "Expandir" else "Compactar", color = TextSecondary, fontSize = 11.sp)
                }
                TextButton(onClick = onClose) { Text("✕", color = TextSecondary) }
            }
            if (!isCompact) {
                Text(streetLine, color = TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
                if (complement.isNotBlank()) Text(complement, color = TextSecondary, fontSize = 13.sp)
                if (neighborhood.isNotBlank()) Text(neighborhood, color = TextSecondary, fontSize = 13.sp)
            }
        }
    }
}
