/*
 * Hosts the terms dialog and the small text pieces its content is built from. EulaTermsDialog
 * wraps EulaTermsCardContent in a card of fixed proportions and passes both callbacks through
 * unchanged. The internal helpers give section titles, paragraphs, bullets and warning boxes one
 * shared set of sizes, spacing and colours, so every section of the terms looks alike.
 */
package com.draritro.copilot.features.auth

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.draritro.copilot.core.theme.AmberWarning
import com.draritro.copilot.core.theme.CyanAccent
import com.draritro.copilot.core.theme.DarkBorderSubtle
import com.draritro.copilot.core.theme.DarkSurface
import com.draritro.copilot.core.theme.TextPrimary
import com.draritro.copilot.core.theme.TextSecondary

/**
 * The terms of use (EULA and LGPD) in a full-height card; its body is EulaTermsCardContent.
 */
@Composable
fun EulaTermsDialog(onAccept: () -> Unit, onDismiss: () -> Unit) {
    // Turning off usePlatformDefaultWidth lets the card reach 94% of the screen width; with the
    // platform's default width the fraction would apply to a narrower window. A tap outside or the
    // back button calls onDismiss.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Card(
            modifier = Modifier.fillMaxWidth(0.94f).fillMaxHeight(0.9f),
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(containerColor = DarkSurface),
            border = BorderStroke(1.dp, DarkBorderSubtle)
        ) {
            // Accepting and dismissing are both handled inside the content; this wrapper only
            // sizes and colours the card.
            EulaTermsCardContent(onAccept = onAccept, onDismiss = onDismiss)
        }
    }
}

@Composable
internal fun EulaSectionTitle(text: String) {
    // The 12 dp above and 4 dp below keep each title nearer the text it heads than the section
    // before it.
    Text(
        text = text,
        color = CyanAccent,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(top = 12.dp, bottom = 4.dp)
    )
}

@Composable
internal fun EulaBodyText(text: String) {
    Text(text = text, color = TextSecondary, fontSize = 12.sp, lineHeight = 17.sp, modifier = Modifier.padding(bottom = 6.dp))
}

@Composable
internal fun EulaBulletPoint(title: String, text: String) {
    // The title and text sit in their own Column beside the bullet, so wrapped lines line up under
    // the title instead of under the bullet.
    Row(modifier = Modifier.padding(bottom = 6.dp)) {
        Text("• ", color = CyanAccent, fontSize = 12.sp)
        Column {
            Text(title, color = TextPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text(text, color = TextSecondary, fontSize = 12.sp, lineHeight = 17.sp)
        }
    }
}

@Composable
internal fun EulaWarningCard(title: String, body: String) {
    // Modifier order gives two paddings: the 8 dp vertical padding before background stays outside
    // the amber tint as spacing, and the 12 dp after it is inner padding.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp)
            .background(AmberWarning.copy(alpha = 0.12f), RoundedCornerShape(10.dp))
            .padding(12.dp)
    ) {
        Text(title, color = AmberWarning, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Text(body, color = TextPrimary, fontSize = 12.sp, lineHeight = 17.sp, modifier = Modifier.padding(top = 4.dp))
    }
}
