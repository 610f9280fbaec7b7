package com.draritro.copilot.features.map

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.draritro.copilot.core.theme.DarkCard
import com.draritro.copilot.core.theme.RedDanger
import com.draritro.copilot.core.theme.TextPrimary

/**
 * The first entry is the preselected reason.
 */
private val WRONG_LOCATION_REASONS = listOf(
    "📍 Marcando na rua/bairro errado",
    "🚫 Não existe aqui / Mudou de lugar",
    "❌ Pizzaria fechada permanentemente",
    "⚠️ Ponto GPS impreciso / fora da rota",
    "📝 Outro motivo"
)

@Composable
fun ReportWrongLocationDialog(
    show: Boolean,
    restaurantName: String,
    restaurantId: String? = null,
    latitude: Double? = null,
    longitude: Double? = null,
    onDismiss: () -> Unit,
    onReportSubmitted: () -> Unit
) {
    // Returning early drops every remembered value below, so each reopening starts with the first
    // reason, an empty message and no submission in progress.
    if (!show) return

    val context = LocalContext.current
    // This scope is cancelled once the dialog leaves composition, so work launched from the form
    // stops if show turns false.
    val scope = rememberCoroutineScope()
    // Keyed on restaurantName, so a new name passed in replaces any edited text.
    val nameState = remember(restaurantName) { mutableStateOf(restaurantName) }
    val selectedReason = remember { mutableStateOf(WRONG_LOCATION_REASONS[0]) }
    val customMessage = remember { mutableStateOf("") }
    val isSubmitting = remember { mutableStateOf(false) }
    // Dismissing is ignored while a report is being submitted
    val handleClose = remember(onDismiss) { { if (!isSubmitting.value) onDismiss() } }

    // The platform default width is turned off so the surface can span 94% of the screen.
    Dialog(onDismissRequest = handleClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier.fillMaxWidth(0.94f).clip(RoundedCornerShape(20.dp)).border(1.dp, RedDanger.copy(0.5f), RoundedCornerShape(20.dp)),
            color = DarkCard,
            contentColor = TextPrimary
        ) {
            ReportWrongLocationForm(onDismiss, isSubmitting, latitude, longitude, nameState, selectedReason, customMessage, scope, restaurantId, context, onReportSubmitted)
        }
    }
}
