/*
 * Holds one vehicle's cost profile for JSON exchange through Gson, each key pinned by
 * @SerializedName.
 */
package com.draritro.copilot.network

import com.google.gson.annotations.SerializedName

/**
 * Defaults here apply only to Kotlin construction; Gson bypasses this constructor, so a missing
 * year or isActive key yields 0 or false, not 2024 or true.
 */
data class VehicleProfileDto(
    @SerializedName("id") val id: String? = null,
    @SerializedName("name") val name: String,
    @SerializedName("brand") val brand: String,
    @SerializedName("model") val model: String,
    @SerializedName("year") val year: Int = 2024,
    @SerializedName("averageConsumption") val averageConsumption: Double,
    @SerializedName("fuelPrice") val fuelPrice: Double,
    @SerializedName("maintenanceCostPerKm") val maintenanceCostPerKm: Double,
    @SerializedName("tireCostPerKm") val tireCostPerKm: Double,
    @SerializedName("oilCostPerKm") val oilCostPerKm: Double = 0.03,
    @SerializedName("otherCostPerKm") val otherCostPerKm: Double = 0.01,
    @SerializedName("isActive") val isActive: Boolean = true
)
