/*
 * Holds the analysis result that Gson builds from a JSON reply, with nested DTOs for the
 * financial, restaurant, destination, day-context and co-route parts.
 */
package com.draritro.copilot.network

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Gson fills the fields by reflection without calling this constructor, so non-null fields such as
 * messages or financial can still be null when the JSON omits them, and missing Ints become 0.
 */
data class DeliveryAnalyzeResponse(
    @SerializedName("offerId") val offerId: String,
    @SerializedName("recommendation") val recommendation: Int,
    @SerializedName("score") val score: Int,
    @SerializedName("financial") val financial: FinancialDetailsDto,
    @SerializedName("restaurant") val restaurant: RestaurantDetailsDto,
    @SerializedName("destination") val destination: DestinationDetailsDto,
    @SerializedName("dayContext") val dayContext: DayContextDto? = null,
    @SerializedName("messages") val messages: List<String>,
    @SerializedName("analyzedAt") val analyzedAt: String,
    @SerializedName("integrityToken") val integrityToken: String? = null,
    @SerializedName("coRoute") val coRoute: CoRouteAnalysisDto? = null
) : Serializable
