/*
 * Holds a restaurant's review summary as parsed from JSON by Gson, with wait and pickup
 * statistics, tag counts, recent reviews and aliases. The safe getters turn null collections into
 * empty ones.
 */
package com.draritro.copilot.network

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every parameter has a default, but the three collection fields stay nullable because an explicit
 * JSON null can still reach them.
 */
data class RestaurantReviewSummaryDto(
    @SerializedName("restaurantId") val restaurantId: String = "",
    @SerializedName("restaurantName") val restaurantName: String = "",
    @SerializedName("totalReviews") val totalReviews: Int = 0,
    @SerializedName("averageWaitMinutes") val averageWaitMinutes: Double = 0.0,
    @SerializedName("tagCounts") val tagCounts: Map<String, Int>? = emptyMap(),
    @SerializedName("recentReviews") val recentReviews: List<RestaurantReviewDto>? = emptyList(),
    @SerializedName("aliases") val aliases: List<String>? = emptyList(),
    @SerializedName("totalObservedPickups") val totalObservedPickups: Int = 0,
    @SerializedName("fastPickupPercentage") val fastPickupPercentage: Double = 0.0,
    @SerializedName("medianWaitingMinutes") val medianWaitingMinutes: Double = 0.0
) : Serializable {
    // Getters auxiliares blindados
    fun getSafeAliases(): List<String> = aliases ?: emptyList()
    /**
     * Like getSafeAliases, these return an empty collection in place of null, so callers can
     * iterate or count without a null check.
     */
    fun getSafeTagCounts(): Map<String, Int> = tagCounts ?: emptyMap()
    fun getSafeRecentReviews(): List<RestaurantReviewDto> = recentReviews ?: emptyList()
}
