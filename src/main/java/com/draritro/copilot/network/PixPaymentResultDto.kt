/*
 * Carries the result of a PIX payment, which Gson fills from the JSON keys named by each
 * SerializedName.
 */
package com.draritro.copilot.network

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin generates a no-argument constructor and keys missing
 * from the JSON keep these values; ticketUrl is the only one that may be null.
 */
data class PixPaymentResultDto(
    @SerializedName("paymentId") val paymentId: Long = 0,
    @SerializedName("status") val status: String = "pending",
    @SerializedName("qrCode") val qrCode: String = "",
    @SerializedName("qrCodeBase64") val qrCodeBase64: String = "",
    @SerializedName("ticketUrl") val ticketUrl: String? = null,
    @SerializedName("amount") val amount: Double = 0.0,
    @SerializedName("planName") val planName: String = "",
    @SerializedName("userId") val userId: String = "",
    @SerializedName("createdAt") val createdAt: String = ""
)
