/*
 * The one-tap kitchen rating bar shown after a pickup: each button hands its rating and tag code to
 * onSubmit (KitchenReviewSubmit reads COZINHA_RAPIDA and COZINHA_ENROLA; anything else is normal).
 */
package com.draritro.copilot.overlay

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draritro.copilot.core.theme.AmberWarning
import com.draritro.copilot.core.theme.DarkBorderSubtle
import com.draritro.copilot.core.theme.DarkCard
import com.draritro.copilot.core.theme.NeonGreen
import com.draritro.copilot.core.theme.RedDanger
import com.draritro.copilot.core.theme.TextPrimary
import com.draritro.copilot.core.theme.TextSecondary

/**
 * Asks how the store's kitchen did and offers three outlined buttons, each bound to a fixed score:
 * Rápida gives 5, Normal 3 and Enrolou 1, each with its tag. A tap first stores a short label in
 * remembered state and then calls onSubmit. The state change recomposes the card with a thank-you
 * line in place of the buttons, so the same card cannot send a second rating. The cross calls
 * onClose at any time, before or after a rating.
 */
@Composable
fun KitchenQuickRatingHUD(
    storeName: String,
    onSubmit: (Int, String) -> Unit,
    onClose: () -> Unit
) {
    // Holds the chosen label, and null means nothing has been rated yet. Because it is held by
    // remember, it lives only as long as this card stays in composition and starts at null again
    // if the card is shown anew.
    var submittedLabel by remember { mutableStateOf<String?>(null) }
    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = DarkCard),
        border = BorderStroke(1.dp, DarkBorderSubtle),
        modifier = Modifier.width(320.dp)
    ) {
        // Centres the title row and, after a rating, the thank-you line that replaces the buttons.
        Column(Modifier.padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "Como foi a cozinha de $storeName?",
                    color = TextPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                // The cross stays in the row after rating, so the card can always be dismissed by
                // the user.
                TextButton(onClick = onClose) { Text("✕", color = TextSecondary) }
            }
            // The state is copied into a local val so the null check can smart-cast it, because a
            // delegated var cannot be smart-cast.
            val submitted = submittedLabel
            if (submitted != null) {
                Text("Obrigado! Avaliação enviada: $submitted", color = NeonGreen, fontSize = 12.sp)
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The label is set before onSubmit within the same click, so the thank-you
                    // line appears on the next recomposition without waiting on the callback. The
                    // label has no emoji, unlike the button text.
                    RatingButton("🚀 Rápida", NeonGreen) { submittedLabel = "Rápida"; onSubmit(5, "COZINHA_RAPIDA") }
                    RatingButton("👍 Normal", AmberWarning) { submittedLabel = "Normal"; onSubmit(3, "COZINHA_NORMAL") }
                    RatingButton("🐢 Enrolou", RedDanger) { submittedLabel = "Enrolou"; onSubmit(1, "COZINHA_ENROLA") }
                }
            }
        }
    }
}

/**
 * An outlined button whose border and text share one colour, so each choice reads in the colour
 * the caller passes: green, amber or red above.
 */
@Composable
private fun RatingButton(label: String, color: Color, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, border = BorderStroke(1.dp, color)) {
        Text(label, color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}
