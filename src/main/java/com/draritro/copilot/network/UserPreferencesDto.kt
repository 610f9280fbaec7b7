/*
 * Holds a user's delivery preferences for JSON exchange, with keys pinned by @SerializedName so
 * renaming a property keeps the wire format.
 */
package com.draritro.copilot.network

import com.google.gson.annotations.SerializedName

/**
 * No field has a default, so Kotlin callers must pass all ten; Gson skips this constructor, so
 * absent keys arrive as 0 or false.
 */
data class UserPreferencesDto(
    @SerializedName("strategy") val strategy: Int,
    @SerializedName("minimumValuePerKm") val minimumValuePerKm: Double,
    @SerializedName("minimumDeliveryValue") val minimumDeliveryValue: Double,
    @SerializedName("maximumDistance") val maximumDistance: Double,
    @SerializedName("targetHourlyRevenue") val targetHourlyRevenue: Double,
    @SerializedName("defaultCostPerKm") val defaultCostPerKm: Double,
    @SerializedName("considerPickupDistance") val considerPickupDistance: Boolean,
    @SerializedName("considerReturnDistance") val considerReturnDistance: Boolean,
    @SerializedName("preferredMaximumTimeMinutes") val preferredMaximumTimeMinutes: Int,
    @SerializedName("minimumProfit") val minimumProfit: Double
)
