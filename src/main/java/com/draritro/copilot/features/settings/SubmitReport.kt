/*
 * Shows a dialog where the user picks one of a fixed list of categories, writes a description and
 * sends both to the server as an app bug report through ApiClient. The dialog keeps its state with
 * remember and hands those same MutableState holders to submitReport, which reads them when it
 * runs and clears the submitting flag itself. The confirm button checks the description, sets the
 * flag and then launches submitReport in the dialog's coroutine scope. submitReport shows the
 * result in a Toast and calls the success and dismiss callbacks only when the server accepts the
 * report.
 */
package com.draritro.copilot.features.settings

import android.content.Context
import android.os.Build
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import com.draritro.copilot.core.theme.CyanAccent
import com.draritro.copilot.core.theme.DarkSurface
import com.draritro.copilot.core.theme.RedDanger
import com.draritro.copilot.core.theme.TextPrimary
import com.draritro.copilot.core.theme.TextSecondary
import kotlinx.coroutines.launch
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.draritro.copilot.network.ApiClient
import com.draritro.copilot.network.CreateAppReportRequest

/**
 * Values are read from the state holders when the coroutine runs, not when the button was tapped.
 */
private suspend fun submitReport(
    deviceModel: String,
    context: Context,
    onReportSubmitted: () -> Unit,
    onDismiss: () -> Unit,
    selectedCategory: MutableState<String>,
    description: MutableState<String>,
    isSubmitting: MutableState<Boolean>
) {
    try {
        // The category sent is the visible label itself, e.g. "GPS / Mapa", and the description is
        // trimmed of leading and trailing whitespace.
        val request = CreateAppReportRequest(
            type = "APP_BUG",
            category = selectedCategory.value,
            description = description.value.trim(),
            deviceModel = deviceModel,
            appVersion = "1.3.7"
        )

        val response = ApiClient.api.submitReport(request)
        // Both an HTTP success code and a body whose success field is true are needed, so a 200
        // reply with success false or no body goes to the error branch.
        if (response.isSuccessful && response.body()?.success == true) {
            Toast.makeText(context, "Problema reportado com sucesso! A equipe técnica foi notificada.", Toast.LENGTH_LONG).show()
            // The success callback runs before the dialog is dismissed.
            onReportSubmitted()
            onDismiss()
        } else {
            // With no error body, a fixed message is shown in its place.
            val errBody = response.errorBody()?.string() ?: "Falha ao registrar problema."
            Toast.makeText(context, "Erro: $errBody", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        // Any exception thrown while sending or reading the reply ends up here, and the user sees
        // its message in a short Toast.
        e.printStackTrace()
        Toast.makeText(context, "Falha de conexão: ${e.message}", Toast.LENGTH_SHORT).show()
    } finally {
        // Runs on every path, so after a failure the button is enabled again and the user can
        // retry.
        isSubmitting.value = false
    }
}

/**
 * The first entry is the default selection.
 */
private val REPORT_CATEGORIES = listOf("Erro no app", "Leitura de ofertas", "GPS / Mapa", "Sugestão")

/**
 * The bug report: a category and a description (an empty one is refused), sent with submitReport.
 */
@Composable
internal fun ReportGeneralIssueDialog(isOpen: Boolean, onDismiss: () -> Unit, onConfirmSuccess: () -> Unit) {
    // While closed nothing is composed, so the remembered state is dropped and a reopened dialog
    // starts with the first category and an empty description.
    if (!isOpen) return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val selectedCategory = remember { mutableStateOf(REPORT_CATEGORIES[0]) }
    val description = remember { mutableStateOf("") }
    val isSubmitting = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Tapping outside or pressing back is ignored while a report is being sent.
    AlertDialog(
        onDismissRequest = { if (!isSubmitting.value) onDismiss() },
        title = { Text("Relatar um Problema", color = TextPrimary) },
        text = {
            Column {
                REPORT_CATEGORIES.forEach { category ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = selectedCategory.value == category, onClick = { selectedCategory.value = category })
                        Text(category, color = TextPrimary, fontSize = 13.sp)
                    }
                }
                // Editing the text clears any validation error right away.
                OutlinedTextField(
                    value = description.value,
                    onValueChange = { description.value = it; error.value = null },
                    label = { Text("Descreva o problema") },
                    modifier = Modifier.fillMaxWidth()
                )
                error.value?.let { Text(it, color = RedDanger, fontSize = 12.sp) }
            }
        },
        confirmButton = {
            Button(
                enabled = !isSubmitting.value,
                onClick = {
                    if (description.value.isBlank()) {
                        // isBlank treats a whitespace-only description as empty, so nothing is
                        // sent.
                        error.value = "Descreva o problema antes de enviar."
                    } else {
                        // Set before launching so that on the next recomposition the button is
                        // disabled, which blocks a second send.
                        isSubmitting.value = true
                        // The scope belongs to this composition, so the request is cancelled if
                        // the dialog leaves the screen.
                        scope.launch {
                            // The device model joins manufacturer and model with a space.
                            submitReport(
                                "${Build.MANUFACTURER} ${Build.MODEL}", context, onConfirmSuccess, onDismiss,
                                selectedCategory, description, isSubmitting
                            )
                        }
                    }
                },
                colors = ButtonDefaults.buttonColors(containerColor = CyanAccent, contentColor = Color.Black)
            ) { SubmitButtonContent(isSubmitting) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar", color = TextSecondary) } },
        containerColor = DarkSurface
    )
}
