package com.draritro.copilot.network

import com.google.gson.annotations.SerializedName

data class SosAlertResponse(
    @SerializedName("id") val id: String = "",
    @SerializedName("pilotDisplayName") val pilotDisplayName: String? = null,
    @SerializedName("latitude") val latitude: Double = 0.0,
    @SerializedName("longitude") val longitude: Double = 0.0,
    @SerializedName("category") val category: String = "",
    @SerializedName("description") val description: String = "",
    @SerializedName("isActive") val isActive: Boolean = false,
    @SerializedName("createdAt") val createdAt: String = ""
)
