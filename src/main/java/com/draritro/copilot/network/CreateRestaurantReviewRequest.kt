/*
 * Holds the body of a request to create a restaurant review, one JSON key per property.
 */
package com.draritro.copilot.network

import com.google.gson.annotations.SerializedName

/**
 * Only restaurantId is optional and defaults to null, so a review can be built from the restaurant
 * name alone.
 */
data class CreateRestaurantReviewRequest(
    @SerializedName("restaurantId")
    val restaurantId: String? = null,
    @SerializedName("restaurantName")
    val restaurantName: String,
    @SerializedName("waitingMinutesObserved")
    val waitingMinutesObserved: Int,
    @SerializedName("comment")
    val comment: String,
    @SerializedName("tags")
    val tags: List<String>
)
