/*
 * Holds today's dashboard totals plus the active strategy and vehicle, each read from the JSON key
 * named in its Gson annotation.
 */
package com.draritro.copilot.network

import com.google.gson.annotations.SerializedName

/**
 * The offer counts are whole numbers, while the per-km average, potential earnings and vehicle
 * cost per km are Doubles, so only those can carry fractions.
 */
data class DashboardSummaryDto(
    @SerializedName("totalAnalyzedToday")
    val totalAnalyzedToday: Int,
    @SerializedName("goodOffersToday")
    val goodOffersToday: Int,
    @SerializedName("badOffersToday")
    val badOffersToday: Int,
    @SerializedName("warningsToday")
    val warningsToday: Int,
    @SerializedName("averageValuePerKmToday")
    val averageValuePerKmToday: Double,
    @SerializedName("potentialEarningsToday")
    val potentialEarningsToday: Double,
    @SerializedName("activeStrategy")
    val activeStrategy: String,
    @SerializedName("activeVehicleName")
    val activeVehicleName: String,
    @SerializedName("activeVehicleCostPerKm")
    val activeVehicleCostPerKm: Double
)
