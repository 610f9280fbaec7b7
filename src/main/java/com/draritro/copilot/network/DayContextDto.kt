/*
 * Holds a day's type and title, wait and traffic multipliers, app-estimated versus real minutes,
 * real hourly revenue and an advice text, each mapped from JSON by Gson.
 */
package com.draritro.copilot.network

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Implementing java.io.Serializable lets an instance go through Java serialization, for example as
 * an Android Intent extra, and every property is a String, Boolean, Int or Double, which serialize
 * as well.
 */
data class DayContextDto(
    @SerializedName("dayType")
    val dayType: String,
    @SerializedName("dayTitle")
    val dayTitle: String,
    @SerializedName("isWeekendOrHoliday")
    val isWeekendOrHoliday: Boolean,
    @SerializedName("waitMultiplier")
    val waitMultiplier: Double,
    @SerializedName("trafficMultiplier")
    val trafficMultiplier: Double,
    @SerializedName("appEstimatedMinutes")
    val appEstimatedMinutes: Int,
    @SerializedName("realWaitMinutes")
    val realWaitMinutes: Int,
    @SerializedName("realTravelMinutes")
    val realTravelMinutes: Int,
    @SerializedName("realTotalMinutes")
    val realTotalMinutes: Int,
    @SerializedName("realHourlyRevenue")
    val realHourlyRevenue: Double,
    @SerializedName("contextAdvice")
    val contextAdvice: String
) : Serializable
