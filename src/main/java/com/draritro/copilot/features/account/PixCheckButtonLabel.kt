/*
 * Shows the payment-check button's label, switching to a checking message while isCheckingPayment
 * is true. Reading .value here makes the label recompose when that state changes.
 */
package com.draritro.copilot.features.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.PixCheckButtonLabel(
    isCheckingPayment: MutableState<Boolean>
) {
    Text(
        text = if (isCheckingPayment.value) "Verificando no Banco..." else "Já Paguei / Verificar",
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold
    )
}
