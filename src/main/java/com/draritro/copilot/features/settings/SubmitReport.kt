package com.draritro.copilot.features.settings

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.draritro.copilot.network.ApiClient
import com.draritro.copilot.network.CreateAppReportRequest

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
        val request = CreateAppReportRequest(
            type = "APP_BUG",
            category = selectedCategory.value,
            description = description.value.trim(),
            deviceModel = deviceModel,
            appVersion = "1.3.7"
        )

        val response = ApiClient.api.submitReport(request)
        // A 2xx status alone is not enough: the body's success flag must also be true, so a
        // missing body counts as failure.
        if (response.isSuccessful && response.body()?.success == true) {
            Toast.makeText(context, "Problema reportado com sucesso! A equipe técnica foi notificada.", Toast.LENGTH_LONG).show()
            onReportSubmitted()
            onDismiss()
        } else {
            val errBody = response.errorBody()?.string() ?: "Falha ao registrar problema."
            Toast.makeText(context, "Erro: $errBody", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        e.printStackTrace()
        Toast.makeText(context, "Falha de conexão: ${e.message}", Toast.LENGTH_SHORT).show()
    } finally {
        // Runs on success, error and exception alike, so the sending state is cleared on every
        // outcome.
        isSubmitting.value = false
    }
}
