package com.draritro.copilot.features.map

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.draritro.copilot.core.theme.CyanAccent
import com.draritro.copilot.core.theme.DarkBorderSubtle
import com.draritro.copilot.core.theme.DarkCard
import com.draritro.copilot.core.theme.NeonGreen
import com.draritro.copilot.core.theme.TextPrimary
import com.draritro.copilot.core.theme.TextSecondary
import kotlinx.coroutines.launch

/**
 * The tags a review can carry; the kitchen ones are the codes the engine's quick rating sends.
 */
internal val REVIEW_TAGS = listOf(
    ReviewTagOption("COZINHA_RAPIDA", "Cozinha rápida", Color(0xFF22C55E)),
    ReviewTagOption("COZINHA_ENROLA", "Cozinha enrola", Color(0xFFEF4444)),
    ReviewTagOption("BALCAO_LOTADO", "Balcão lotado", Color(0xFFF59E0B)),
    ReviewTagOption("ESTACIONAMENTO_FACIL", "Estacionamento fácil", Color(0xFF00E5FF)),
    ReviewTagOption("ATENDIMENTO_BOM", "Bom atendimento", Color(0xFF8B5CF6))
)

/** The label that REVIEW_TAGS gives a tag's code; a code it doesn't know shows as it is. */
internal fun reviewTagLabel(code: String) = REVIEW_TAGS.firstOrNull { it.code == code }?.label ?: code

/**
 * Reviews a restaurant: its name, the minutes waited, tags and a comment, published with
 * submitRestaurantReview.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun RestaurantReviewDialog(
    initialName: String,
    isConfirmedLocation: Boolean,
    onDismiss: () -> Unit,
    onReviewSubmitted: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val restaurantName = remember { mutableStateOf(initialName) }
    val waitingMinutes = remember { mutableIntStateOf(10) }
    val comment = remember { mutableStateOf("") }
    val selectedTags = remember { mutableStateListOf<String>() }
    val isSubmitting = remember { mutableStateOf(false) }

    Dialog(onDismissRequest = { if (!isSubmitting.value) onDismiss() }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier.fillMaxWidth(0.94f),
            shape = RoundedCornerShape(20.dp),
            color = DarkCard,
            border = BorderStroke(1.dp, DarkBorderSubtle)
        ) {
            Column(
                Modifier.padding(18.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ComposableSingletonsRestaurantReviewDialogKt.StoreIcon()
                    Spacer(Modifier.width(8.dp))
                    Text("Avaliar Restaurante", color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    IconButton(onClick = onDismiss) { ComposableSingletonsRestaurantReviewDialogKt.CloseIcon() }
                }
                if (isConfirmedLocation) {
                    Row(Modifier.background(NeonGreen.copy(alpha = 0.12f), RoundedCornerShape(6.dp))) {
                        ComposableSingletonsRestaurantReviewDialogKt.ConfirmedLocationBadge()
                    }
                }
                OutlinedTextField(
                    value = restaurantName.value,
                    onValueChange = { restaurantName.value = it },
                    label = { Text("Restaurante") },
                    placeholder = { ComposableSingletonsRestaurantReviewDialogKt.RestaurantNameHint() },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Tempo de espera", color = TextSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    IconButton(onClick = { if (waitingMinutes.intValue > 0) waitingMinutes.intValue -= 1 }) {
                        ComposableSingletonsRestaurantReviewDialogKt.DecreaseIcon()
                    }
                    Text("${waitingMinutes.intValue} min", color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    IconButton(onClick = { waitingMinutes.intValue += 1 }) { ComposableSingletonsRestaurantReviewDialogKt.IncreaseIcon() }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    REVIEW_TAGS.forEach { tag ->
                        FilterChip(
                            selected = tag.code in selectedTags,
                            onClick = { if (tag.code in selectedTags) selectedTags.remove(tag.code) else selectedTags.add(tag.code) },
                            label = { Text(tag.label, fontSize = 11.sp) },
                            colors = FilterChipDefaults.filterChipColors(selectedContainerColor = tag.color.copy(alpha = 0.2f), selectedLabelColor = tag.color)
                        )
                    }
                }
                OutlinedTextField(
                    value = comment.value,
                    onValueChange = { comment.value = it },
                    label = { Text("Comentário") },
                    placeholder = { ComposableSingletonsRestaurantReviewDialogKt.CommentHint() },
                    modifier = Modifier.fillMaxWidth()
                )
                Button(
                    enabled = restaurantName.value.isNotBlank() && !isSubmitting.value,
                    onClick = {
                        isSubmitting.value = true
                        scope.launch {
                            submitRestaurantReview(context, restaurantName, waitingMinutes, comment, selectedTags, isSubmitting, onDismiss, onReviewSubmitted)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = CyanAccent)
                ) { ReviewSubmitButtonContent(isSubmitting) }
            }
        }
    }
}
