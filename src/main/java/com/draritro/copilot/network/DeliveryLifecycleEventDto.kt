package com.draritro.copilot.network

import com.google.gson.annotations.SerializedName

// ─── Delivery Lifecycle ──────────────────────────────────────────────────────

data class DeliveryLifecycleEventDto(
    @SerializedName("offerId")       val offerId: String? = null,
    @SerializedName("eventType")     val eventType: String,
    @SerializedName("timestamp")     val timestamp: String,
    @SerializedName("arrivedAt")     val arrivedAt: String? = null,
    @SerializedName("pickedUpAt")    val pickedUpAt: String? = null,
    @SerializedName("waitingSeconds") val waitingSeconds: Int? = null,
    @SerializedName("restaurantName") val restaurantName: String? = null,
    @SerializedName("confidence")    val confidence: Int = 100
)
