/*
 * Draws one form that switches between logging in and signing up, built from state holders
 * remembered in AuthScreen. Sign-up mode adds name, phone, a password confirmation and the terms
 * card. The submit button first runs two local checks (matching passwords, then accepted terms).
 * If both pass, it sets isLoading and launches submitAuth in the screen's coroutine scope, passing
 * every holder so it can report errors or finish the flow. The terms dialog is drawn after the
 * Column, so it covers the form, and accepting it sets both the opened and the accepted flags.
 */
package com.draritro.copilot.features.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draritro.copilot.core.theme.CyanAccent
import com.draritro.copilot.core.theme.DarkBackground
import com.draritro.copilot.core.theme.NeonGreen
import com.draritro.copilot.core.theme.RedDanger
import com.draritro.copilot.core.theme.TextPrimary
import com.draritro.copilot.core.theme.TextSecondary
import kotlinx.coroutines.launch

/**
 * Log in or create an account. A new account needs the terms opened and accepted first
 * (TermsCardContent and EulaTermsDialog); submitAuth saves the session and calls onAuthSuccess.
 */
@Composable
fun AuthScreen(onAuthSuccess: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts as true, so the screen opens in log-in mode. Switching mode keeps whatever was typed,
    // because every field's state is remembered here.
    val isLoginMode = remember { mutableStateOf(true) }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    val fullName = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    // When null, no error line is shown. The local checks, the toggle, the terms card, the
    // dialog's accept and submitAuth all write to it.
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // This file only ever sets it to true, just before launching submitAuth, which receives the
    // holder. While it is true, further taps launch nothing.
    val isLoading = remember { mutableStateOf(false) }
    val termsAccepted = remember { mutableStateOf(false) }
    // Passed to TermsCardContent together with termsAccepted. The dialog's accept sets both at
    // once.
    val hasOpenedTerms = remember { mutableStateOf(false) }
    val showTermsDialog = remember { mutableStateOf(false) }
    // Only the confirmation field has a visibility toggle. AuthField always masks the main
    // password field.
    val confirmPasswordVisible = remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DarkBackground)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Radar do Motoboy", color = NeonGreen, fontSize = 26.sp, fontWeight = FontWeight.Black)
        Text(
            text = if (isLoginMode.value) "Entre na sua conta" else "Crie sua conta",
            color = TextSecondary,
            fontSize = 14.sp
        )
        // The name and phone fields exist only in sign-up mode, but their remembered values
        // survive a switch to log-in and back.
        if (!isLoginMode.value) {
            AuthField(fullName, "Nome completo")
            AuthField(phone, "Telefone / WhatsApp", KeyboardType.Phone)
        }
        AuthField(email, "E-mail", KeyboardType.Email)
        AuthField(password, "Senha", KeyboardType.Password, isPassword = true)
        if (!isLoginMode.value) {
            OutlinedTextField(
                value = confirmPassword.value,
                onValueChange = { confirmPassword.value = it },
                label = { Text("Confirmar senha") },
                singleLine = true,
                visualTransformation = if (confirmPasswordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                trailingIcon = { ConfirmPasswordToggleContent(confirmPasswordVisible).invoke() },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth()
            )
            // The terms card gets errorMessage and showTermsDialog as well as the two flags. That
            // lets it open the dialog and change the shown error from inside the form.
            TermsCardContent(termsAccepted, hasOpenedTerms, showTermsDialog, errorMessage).run { invoke() }
        }
        errorMessage.value?.let { Text(it, color = RedDanger, fontSize = 13.sp) }
        Button(
            onClick = {
                errorMessage.value = when {
                    // The mismatch check comes first. A sign-up with passwords "abc" and "abd"
                    // shows this message even when the terms are not yet accepted. In log-in mode
                    // both checks are skipped and the message is cleared.
                    !isLoginMode.value && password.value != confirmPassword.value -> "As senhas não conferem."
                    !isLoginMode.value && !termsAccepted.value -> "Leia e aceite os Termos de Uso para criar sua conta."
                    else -> null
                }
                if (errorMessage.value == null && !isLoading.value) {
                    isLoading.value = true
                    scope.launch {
                        submitAuth(
                            context, onAuthSuccess, isLoginMode, email, password, errorMessage,
                            fullName, phone, termsAccepted, isLoading
                        )
                    }
                }
            },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = NeonGreen)
        ) {
            // AuthButtonContent reads both holders, so the label follows the mode and the loading
            // flag without extra parameters.
            AuthButtonContent(isLoading, isLoginMode)
        }
        // Clearing the error on a switch keeps a sign-up message such as the terms warning from
        // staying on the log-in form.
        TextButton(onClick = {
            isLoginMode.value = !isLoginMode.value
            errorMessage.value = null
        }) {
            Text(
                text = if (isLoginMode.value) "Não tem conta? Criar conta" else "Já tem conta? Entrar",
                color = CyanAccent
            )
        }
    }

    // Dismissing only closes the dialog. termsAccepted and hasOpenedTerms change only through
    // onAccept.
    if (showTermsDialog.value) {
        EulaTermsDialog(
            onAccept = {
                hasOpenedTerms.value = true
                termsAccepted.value = true
                errorMessage.value = null
                showTermsDialog.value = false
            },
            onDismiss = { showTermsDialog.value = false }
        )
    }
}

/**
 * A one-line field that writes every edit straight back into the given holder. isPassword masks
 * the text with no way to show it.
 */
@Composable
private fun AuthField(
    state: MutableState<String>,
    label: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    isPassword: Boolean = false
) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label, color = TextSecondary) },
        singleLine = true,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        textStyle = TextStyle(color = TextPrimary),
        modifier = Modifier.fillMaxWidth()
    )
}
