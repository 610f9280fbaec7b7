/*
 * Holds one restaurant hot-zone record mapped from JSON by Gson, with zero or empty defaults for
 * fields not supplied; Serializable lets the record pass through Java serialization.
 */
package com.draritro.copilot.network

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Two JSON keys differ from their property names: id fills restaurantId and totalReviewsCount
 * fills totalReviews.
 */
data class RestaurantHotZoneDto(
    @SerializedName("id") val restaurantId: String = "",
    @SerializedName("name") val restaurantName: String = "",
    @SerializedName("latitude") val latitude: Double = 0.0,
    @SerializedName("longitude") val longitude: Double = 0.0,
    @SerializedName("activeCouriersCount") val activeCouriersCount: Int = 0,
    @SerializedName("averageWaitMinutes") val averageWaitMinutes: Double = 0.0,
    @SerializedName("totalReviewsCount") val totalReviews: Int = 0,
    @SerializedName("topTags") val topTags: List<String>? = emptyList(),
    @SerializedName("aliases") val aliases: List<String>? = emptyList()
) : Serializable {
    /**
     * A null aliases list reads as an empty list here, so callers can iterate without a null
     * check.
     */
    val safeAliases: List<String>
        get() = aliases.orEmpty()

    /**
     * Applies the same null-to-empty rule to topTags.
     */
    val safeTopTags: List<String>
        get() = topTags.orEmpty()
}
