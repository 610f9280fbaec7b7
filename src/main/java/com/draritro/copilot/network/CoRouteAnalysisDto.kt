/*
 * Holds a server analysis of taking a new order on the same route as an active one: both order
 * values, their combined total, the detour and combined distance, value per kilometre, and a
 * verdict. Serializable lets it travel through Java serialization, such as Intent extras.
 */
package com.draritro.copilot.network

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor that Gson uses, and a
 * key missing from the JSON keeps its default; a missing verdict stays "EXCELLENT".
 */
data class CoRouteAnalysisDto(
    @SerializedName("isCoRoute")
    val isCoRoute: Boolean = true,

    @SerializedName("activeOrderStore")
    val activeOrderStore: String = "",

    @SerializedName("activeOrderDestination")
    val activeOrderDestination: String = "",

    @SerializedName("activeOrderValue")
    val activeOrderValue: Double = 0.0,

    @SerializedName("newOrderValue")
    val newOrderValue: Double = 0.0,

    @SerializedName("combinedTotalValue")
    val combinedTotalValue: Double = 0.0,

    @SerializedName("estimatedDetourKm")
    val estimatedDetourKm: Double = 0.0,

    @SerializedName("combinedTotalDistanceKm")
    val combinedTotalDistanceKm: Double = 0.0,

    @SerializedName("combinedValuePerKm")
    val combinedValuePerKm: Double = 0.0,

    @SerializedName("verdict")
    val verdict: String = "EXCELLENT",

    @SerializedName("verdictTitle")
    val verdictTitle: String = "SUPER COMPENSA • MESMA ROTA",

    @SerializedName("verdictDescription")
    val verdictDescription: String = ""
) : Serializable
