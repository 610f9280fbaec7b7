/*
 * Shows a modal dialog where the user reports that a restaurant's map position is wrong, and sends
 * that report to the backend. ReportWrongLocationDialog keeps all form state in remembered
 * MutableState holders plus a composition-bound coroutine scope, and hands them to
 * ReportWrongLocationForm, which reads and writes them directly. On send, the form checks the
 * name, builds a CreateAppReportRequest from that state plus device and app info, calls
 * ApiClient.api.submitReport, and shows a toast with the outcome. isSubmitting is the shared flag
 * that disables the send button and blocks back-press or outside-tap dismissal while the request
 * runs.
 */
package com.draritro.copilot.features.map

import android.content.Context
import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.draritro.copilot.network.ApiClient
import com.draritro.copilot.network.CreateAppReportRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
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
 * The first entry is the default selection, and the chosen label text itself is sent as the
 * report's category, so editing a label changes what the backend receives.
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
    // Returning before any remember call means the remembered state leaves composition while
    // hidden, so every reopening starts with a fresh reason, empty message and cleared submitting
    // flag.
    if (!show) return

    val context = LocalContext.current
    // Coroutines launched here are cancelled when the dialog leaves composition.
    val scope = rememberCoroutineScope()
    // Keyed on restaurantName so the editable name resets to the new value whenever a different
    // restaurant is passed in.
    val nameState = remember(restaurantName) { mutableStateOf(restaurantName) }
    val selectedReason = remember { mutableStateOf(WRONG_LOCATION_REASONS[0]) }
    val customMessage = remember { mutableStateOf("") }
    val isSubmitting = remember { mutableStateOf(false) }
    // Dismissing is ignored while a report is being submitted
    val handleClose = remember(onDismiss) { { if (!isSubmitting.value) onDismiss() } }

    // Turning off the platform default width lets the Surface below take 94% of the screen width.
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

/**
 * The report's form: the restaurant's name (required), the reason, an optional message, and the
 * send, which goes to POST api/v1/reports with the place's id and coordinates.
 */
@Composable
internal fun ReportWrongLocationForm(
    onDismiss: () -> Unit,
    isSubmitting: MutableState<Boolean>,
    latitude: Double?,
    longitude: Double?,
    nameState: MutableState<String>,
    selectedReason: MutableState<String>,
    customMessage: MutableState<String>,
    scope: CoroutineScope,
    restaurantId: String?,
    context: Context,
    onReportSubmitted: () -> Unit
) {
    // Null means no error; a non-null value both marks the field as errored and is shown as the
    // message below it.
    val nameError = remember { mutableStateOf<String?>(null) }
    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Local errado no mapa", color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(onClick = onDismiss, content = ComposableSingletonsReportWrongLocationDialogKt.closeIcon)
        }
        OutlinedTextField(
            value = nameState.value,
            onValueChange = { nameState.value = it; nameError.value = null },
            label = { Text("Nome do restaurante") },
            singleLine = true,
            isError = nameError.value != null,
            modifier = Modifier.fillMaxWidth()
        )
        nameError.value?.let { Text(it, color = RedDanger, fontSize = 12.sp) }
        WRONG_LOCATION_REASONS.forEach { reason ->
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().clickable { selectedReason.value = reason }) {
                RadioButton(selected = selectedReason.value == reason, onClick = { selectedReason.value = reason })
                Text(reason, color = TextPrimary, fontSize = 13.sp)
            }
        }
        OutlinedTextField(
            value = customMessage.value,
            onValueChange = { customMessage.value = it },
            placeholder = ComposableSingletonsReportWrongLocationDialogKt.wrongLocationHint,
            modifier = Modifier.fillMaxWidth()
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onDismiss, content = ComposableSingletonsReportWrongLocationDialogKt.cancelLabel)
            Button(
                enabled = !isSubmitting.value,
                onClick = {
                    val name = nameState.value.trim()
                    if (name.isEmpty()) {
                        nameError.value = "Informe o nome do restaurante."
                        return@Button
                    }
                    isSubmitting.value = true
                    scope.launch {
                        try {
                            // Coordinates are included only when both are present; if either is
                            // null, the location part is empty.
                            val where = if (latitude != null && longitude != null) " em ($latitude, $longitude)" else ""
                            val request = CreateAppReportRequest(
                                type = "WRONG_LOCATION",
                                category = selectedReason.value,
                                description = "$name [${restaurantId ?: "sem id"}]$where: ${customMessage.value.trim()}",
                                deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}",
                                appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
                            )
                            val res = ApiClient.api.submitReport(request)
                            // isSuccessful covers HTTP 2xx; any other status is shown to the user
                            // by its numeric code.
                            if (res.isSuccessful) {
                                Toast.makeText(context, "Obrigado! Relato enviado.", Toast.LENGTH_SHORT).show()
                                // The dialog does not hide itself on success; closing is left to
                                // this callback or to the caller's show flag.
                                onReportSubmitted()
                            } else {
                                Toast.makeText(context, "Falha ao enviar relato: ${res.code()}", Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            // Any exception thrown inside the try, including while building the
                            // request, ends up with this same toast.
                            Toast.makeText(context, "Erro de rede ao enviar relato.", Toast.LENGTH_SHORT).show()
                        } finally {
                            // Runs on success, failure and exception alike, so the send button is
                            // always re-enabled and dismissal allowed again.
                            isSubmitting.value = false
                        }
                    }
                },
                colors = ButtonDefaults.buttonColors(containerColor = RedDanger)
            ) { Text("Enviar Relato", color = Color.White, fontWeight = FontWeight.Bold) }
        }
    }
}
