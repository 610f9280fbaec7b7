/*
 * Models one delivery offer as a request body; Gson writes each property under the fixed JSON key
 * in its SerializedName, so renaming a Kotlin property leaves the wire format unchanged.
 */
package com.draritro.copilot.network

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Gson leaves out null properties unless its instance enables serializeNulls. totalDistance is
 * nullable but has no default, so callers must pass it, even if only as null. provider is 1 when
 * not given.
 */
data class DeliveryAnalyzeRequest(
    @SerializedName("deliveryValue") val deliveryValue: Double,
    @SerializedName("pickupDistance") val pickupDistance: Double,
    @SerializedName("deliveryDistance") val deliveryDistance: Double,
    @SerializedName("totalDistance") val totalDistance: Double?,
    @SerializedName("estimatedMinutes") val estimatedMinutes: Int,
    @SerializedName("restaurant") val restaurant: String,
    @SerializedName("destination") val destination: String,
    @SerializedName("providerOfferIdentifier") val providerOfferIdentifier: String? = null,
    @SerializedName("provider") val provider: Int = 1,
    @SerializedName("capturedAt") val capturedAt: String? = null,
    @SerializedName("latitude") val latitude: Double? = null,
    @SerializedName("longitude") val longitude: Double? = null
) : Serializable
