/*
 * The stopwatch of the wait at the store. "Encerrar" reports the seconds waited through
 * onFinished; the cross only closes it.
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
import com.draritro.copilot.core.theme.AmberWarning
import com.draritro.copilot.core.theme.CyanAccent
import com.draritro.copilot.core.theme.DarkBorderSubtle
import com.draritro.copilot.core.theme.DarkCard
import com.draritro.copilot.core.theme.NeonGreen
import com.draritro.copilot.core.theme.RedDanger
import com.draritro.copilot.core.theme.TextPrimary
import com.draritro.copilot.core.theme.TextSecondary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Draws a 260 dp card that shows the elapsed wait as mm:ss, coloured by how long it has run, with
 * the store name, and with the arrival time and order code when they are known. The caller owns
 * the clock. It passes the seconds in currentElapsedSec on each recomposition, and nothing here
 * counts time. The end button hands that same value to onFinished, while the cross only calls
 * onClose. isMoveMode changes only the border, making it thicker and cyan.
 */
@Composable
fun FloatingWaitTimerHUD(
    storeName: String,
    startTimestamp: Long,
    currentElapsedSec: Long,
    deliveryCode: String?,
    isMoveMode: Boolean,
    onFinished: (Long) -> Unit,
    onClose: () -> Unit
) {
    // Integer division gives whole minutes. For example, 754 s gives 12, and the label reads
    // 12:34, since 754 % 60 = 34. Minutes are not capped at 59, so 3725 s shows 62:05.
    val minutes = currentElapsedSec / 60
    // Green for a short wait, amber past 10 minutes, red past 20.
    val color = when {
        // The branches are checked top down, so 20 minutes or more is red before the amber test is
        // reached, and 19 minutes is amber.
        minutes >= 20 -> RedDanger
        minutes >= 10 -> AmberWarning
        else -> NeonGreen
    }
    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = DarkCard),
        border = BorderStroke(if (isMoveMode) 2.dp else 1.dp, if (isMoveMode) CyanAccent else DarkBorderSubtle),
        modifier = Modifier.width(260.dp)
    ) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Locale.US keeps the digits and the format plain whatever the device language is,
                // so the stopwatch always reads as two-digit fields.
                Text(
                    text = "⏱ ${String.format(Locale.US, "%02d:%02d", minutes, currentElapsedSec % 60)}",
                    color = color,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.weight(1f)
                )
                TextButton(onClick = onClose) { Text("✕", color = TextSecondary) }
            }
            Text("Espera em $storeName", color = TextPrimary, fontSize = 12.sp, maxLines = 1)
            // A timestamp of 0 or below counts as an unknown arrival, and the line is hidden.
            // Otherwise it is formatted as hour:minute in the device's default time zone, which
            // SimpleDateFormat uses when none is set.
            if (startTimestamp > 0L) {
                Text("Chegada às ${SimpleDateFormat("HH:mm", Locale.US).format(Date(startTimestamp))}", color = TextSecondary, fontSize = 11.sp)
            }
            // A null, empty or whitespace-only code hides the order line.
            if (!deliveryCode.isNullOrBlank()) {
                Text("Pedido $deliveryCode", color = TextSecondary, fontSize = 11.sp)
            }
            // The lambda captures currentElapsedSec from the latest composition, so the seconds
            // reported are the ones on screen at the moment of the tap.
            TextButton(onClick = { onFinished(currentElapsedSec) }) {
                Text("Encerrar espera", color = CyanAccent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
