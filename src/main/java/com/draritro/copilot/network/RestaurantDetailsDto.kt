/*
 * Holds one restaurant's details as Gson maps them, and is Serializable so it can be passed whole.
 */
package com.draritro.copilot.network

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class RestaurantDetailsDto(
    @SerializedName("name") val name: String,
    @SerializedName("status") val status: Int,
    @SerializedName("score") val score: Int,
    @SerializedName("estimatedWaitMinutes") val estimatedWaitMinutes: Int,
    @SerializedName("userNote") val userNote: String?
) : Serializable
