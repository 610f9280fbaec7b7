package com.draritro.copilot.network

import com.google.gson.annotations.SerializedName

data class SubscriptionStatusDto(
    @SerializedName("isActive") val isActive: Boolean = false,
    @SerializedName("planType") val planType: String = "FREE",
    @SerializedName("daysRemaining") val daysRemaining: Int = 0,
    @SerializedName("hoursRemaining") val hoursRemaining: Int = 0,
    @SerializedName("message") val message: String = ""
)
