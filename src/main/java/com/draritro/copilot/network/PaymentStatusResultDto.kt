package com.draritro.copilot.network

import com.google.gson.annotations.SerializedName

/**
 * DTO de status de pagamento.
 */
data class PaymentStatusResultDto(
    @SerializedName("paymentId") val paymentId: Long = 0,
    @SerializedName("status") val status: String = "pending",
    @SerializedName("isPaid") val isPaid: Boolean = false,
    @SerializedName("userId") val userId: String? = null,
    @SerializedName("planName") val planName: String? = null,
    @SerializedName("message") val message: String = ""
)
