/*
 * Sends the auth form to the server and writes the outcome back into the caller's Compose state
 * holders. isLoginMode chooses login or registration, and both requests carry the installation id
 * and a manufacturer-plus-model device string. On a successful response with a body, the session
 * is saved before onAuthSuccess runs. Otherwise errorMessage gets user-facing text, and isLoading
 * is cleared in every outcome.
 */
package com.draritro.copilot.features.auth

import android.content.Context
import android.os.Build
import androidx.compose.runtime.MutableState
import com.draritro.copilot.network.ApiClient
import com.draritro.copilot.network.LoginRequest
import com.draritro.copilot.network.RegisterRequest
import com.draritro.copilot.network.SessionManager
import org.json.JSONObject

suspend fun submitAuth(
    context: Context,
    onAuthSuccess: () -> Unit,
    isLoginMode: MutableState<Boolean>,
    email: MutableState<String>,
    password: MutableState<String>,
    errorMessage: MutableState<String?>,
    fullName: MutableState<String>,
    phone: MutableState<String>,
    isTermsAccepted: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
) {
    try {
        val installId = SessionManager.getInstallationId(context)
        val deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}"
        if (isLoginMode.value) {
            val response = ApiClient.api.login(
                LoginRequest(email.value, password.value, installId, deviceModel),
            )
            val data = response.body()
            if (response.isSuccessful && data != null) {
                SessionManager.saveSession(context, data)
                onAuthSuccess()
            } else {
                // Only 401 gets the wrong-credentials text; any other failing code, such as 500,
                // gets the generic text with the code appended.
                val msg = if (response.code() == 401) "E-mail ou senha incorretos."
                else "Erro ao autenticar: Código ${response.code()}"
                errorMessage.value = msg
            }
        } else {
            val response = ApiClient.api.register(
                RegisterRequest(
                    email.value, password.value, fullName.value, phone.value.trim(),
                    installId, deviceModel, isTermsAccepted.value,
                ),
            )
            val data = response.body()
            if (response.isSuccessful && data != null) {
                SessionManager.saveSession(context, data)
                onAuthSuccess()
            } else {
                // A missing error body becomes an empty string, so no text check matches and only
                // the status code decides, e.g. 409 still gives the already-registered message.
                val errorBody = response.errorBody()?.string() ?: ""
                // Map known server error texts to user-facing messages
                val message = when {
                    // Branches are tried in order and the first match wins, so a body mentioning
                    // both Wi-Fi and an existing e-mail shows the network-limit text.
                    errorBody.contains("aparelho já utilizou", ignoreCase = true) -> "Este aparelho já utilizou o período de teste gratuito de 7 dias. Faça login com sua conta existente ou assine um plano."
                    errorBody.contains("Wi-Fi", ignoreCase = true) || errorBody.contains("rede", ignoreCase = true) -> "Limite de cadastros para esta rede/Wi-Fi atingido nas últimas 24 horas. Conecte-se aos dados móveis."
                    errorBody.contains("WhatsApp", ignoreCase = true) || errorBody.contains("telefone", ignoreCase = true) -> "Este número de telefone já está vinculado a outra conta."
                    errorBody.contains("já cadastrado", ignoreCase = true) || response.code() == 409 -> "Este e-mail já está cadastrado. Tente entrar."
                    // A body containing the word message is parsed as JSON to show its message
                    // field; a missing field or unparsable body falls back to the generic coded
                    // text.
                    errorBody.contains("message") -> {
                        try { JSONObject(errorBody).optString("message", "Erro ao criar conta: Código ${response.code()}") }
                        catch (e: Exception) { "Erro ao criar conta: Código ${response.code()}" }
                    }
                    else -> "Erro ao criar conta: Código ${response.code()}"
                }
                errorMessage.value = message
            }
        }
    } catch (e: Exception) {
        // Any exception from the install id lookup, the request or session saving ends here with
        // one connection-failure text.
        errorMessage.value = "Falha de conexão com o servidor. Verifique sua conexão com a internet."
    } finally {
        isLoading.value = false
    }
}
