package com.draritro.copilot.network

import com.google.gson.annotations.SerializedName

data class TriggerSosRequest(
    @SerializedName("latitude") val latitude: Double,
    @SerializedName("longitude") val longitude: Double,
    @SerializedName("category") val category: String,
    @SerializedName("description") val description: String,
    @SerializedName("sendToWhatsApp") val sendToWhatsApp: Boolean = false
)
