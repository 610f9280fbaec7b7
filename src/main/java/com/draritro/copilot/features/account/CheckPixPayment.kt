/*
 * Asks the backend whether a PIX payment is confirmed and reports the result through Compose state
 * and toasts. When the payment is paid, it marks it approved and then reloads the subscription
 * status into both subStatus and the session store. Exceptions become a toast and are not
 * rethrown.
 */
package com.draritro.copilot.features.account

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.draritro.copilot.network.ApiClient
import com.draritro.copilot.network.PixPaymentResultDto
import com.draritro.copilot.network.SubscriptionStatusDto

internal suspend fun checkPixPayment(
    paymentResult: PixPaymentResultDto,
    context: Context,
    isPaymentApproved: MutableState<Boolean>,
    subStatus: MutableState<SubscriptionStatusDto?>,
    isCheckingPayment: MutableState<Boolean>
) {
    // The finally block always clears isCheckingPayment, so the caller can set it to true before
    // calling and rely on it being reset.
    try {
        try {
            val api = ApiClient.api
            // Consulta no backend se o pagamento PIX já foi confirmado
            val response = api.checkPaymentStatus(paymentResult.paymentId)
            // Both a successful HTTP status and isPaid equal to true are needed. A null body or a
            // null isPaid goes to the not-confirmed branch.
            if (response.isSuccessful && response.body()?.isPaid == true) {
                isPaymentApproved.value = true
                
                // Recarrega o status da assinatura do backend
                val subResponse = api.getSubscriptionStatus()
                // If this refresh fails, the payment stays approved and the success toast still
                // shows.
                if (subResponse.isSuccessful && subResponse.body() != null) {
                    subStatus.value = subResponse.body()!!
                    com.draritro.copilot.network.SessionManager.saveSubscriptionStatus(context, subResponse.body()!!)
                }
                Toast.makeText(context, "Pagamento confirmado com sucesso!", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, "Pagamento ainda não confirmado pelo banco. Se já pagou, aguarde alguns instantes.", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            Toast.makeText(context, "Não foi possível verificar status: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    } finally {
        isCheckingPayment.value = false
    }
}
