/*
 * Holds one restaurant review mapped from JSON by Gson, with zero or empty defaults for fields not
 * supplied; Serializable lets the record pass through Java serialization.
 */
package com.draritro.copilot.network

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class RestaurantReviewDto(
    @SerializedName("id") val id: String = "",
    @SerializedName("restaurantId") val restaurantId: String = "",
    @SerializedName("restaurantName") val restaurantName: String = "",
    @SerializedName("pilotName") val pilotName: String = "",
    @SerializedName("waitingMinutesObserved") val waitingMinutesObserved: Int = 0,
    @SerializedName("comment") val comment: String = "",
    @SerializedName("tags") val tags: List<String>? = emptyList(),
    @SerializedName("upvotes") val upvotes: Int = 0,
    @SerializedName("createdAt") val createdAt: String = ""
) : Serializable {
    /**
     * The tags type allows null, which reads here as an empty list, so callers can iterate without
     * a null check.
     */
    val safeTags: List<String>
        get() = tags.orEmpty()
}
