/*
 * Carries per-kilometre, hourly, operational cost and profit figures as Doubles read by Gson.
 */
package com.draritro.copilot.network

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * All fields are non-null Doubles except effectiveValuePerKmWithReturn, the only one declared
 * nullable. Implements Serializable so an instance can be passed through Java serialization.
 */
data class FinancialDetailsDto(
    @SerializedName("grossValue")
    val grossValue: Double,

    @SerializedName("totalDistance")
    val totalDistance: Double,

    @SerializedName("valuePerKm")
    val valuePerKm: Double,

    @SerializedName("estimatedHourly")
    val estimatedHourly: Double,

    @SerializedName("operationalCostPerKm")
    val operationalCostPerKm: Double,

    @SerializedName("estimatedOperationalCost")
    val estimatedOperationalCost: Double,

    @SerializedName("estimatedProfit")
    val estimatedProfit: Double,

    @SerializedName("effectiveValuePerKmWithReturn")
    val effectiveValuePerKmWithReturn: Double?
) : Serializable
