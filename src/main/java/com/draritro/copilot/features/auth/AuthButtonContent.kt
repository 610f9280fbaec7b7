/*
 * Shows the inside of the auth submit button, driven by two shared state holders. While the
 * loading flag is true, a small black spinner replaces the label. Otherwise it shows a bold label
 * whose text depends on the login-mode flag. Reading .value here makes the content recompose
 * whenever either flag changes.
 */
package com.draritro.copilot.features.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.AuthButtonContent(
    isLoading: MutableState<Boolean>,
    isLoginMode: MutableState<Boolean>,
) {
    if (isLoading.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = Color.Black,
            strokeWidth = 2.dp,
        )
    } else {
        Text(
            text = if (isLoginMode.value) "Entrar no Radar" else "Criar Conta & Ativar 7 Dias Grátis",
            color = Color.Black,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
