package com.draritro.copilot.network

import com.google.gson.annotations.SerializedName

/** Item do histórico de entregas do servidor — formato retornado por /api/v1/delivery/history. */
data class DeliveryHistoryItemDto(
    @SerializedName("id")              val id: String,
    @SerializedName("restaurantName")  val restaurantName: String,
    @SerializedName("destination")     val destination: String,
    @SerializedName("value")           val value: Double,
    @SerializedName("totalDistance")   val totalDistance: Double,
    @SerializedName("estimatedMinutes") val estimatedMinutes: Int,
    @SerializedName("totalScore")      val totalScore: Int,
    @SerializedName("recommendation")  val recommendation: String,
    @SerializedName("status")          val status: String,
    @SerializedName("estimatedProfit") val estimatedProfit: Double,
    @SerializedName("valuePerKm")      val valuePerKm: Double,
    @SerializedName("detectedAt")      val detectedAt: String,
    @SerializedName("provider")        val provider: String
)
