/*
 * Holds one destination's name, integer status, score, return demand score, optional user note and
 * community tags, read by Gson from JSON keys of the same names.
 */
package com.draritro.copilot.network

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Serializable so instances can travel through Java serialization.
 */
data class DestinationDetailsDto(
    @SerializedName("name")
    val name: String,

    @SerializedName("status")
    val status: Int,

    @SerializedName("score")
    val score: Int,

    @SerializedName("returnDemandScore")
    val returnDemandScore: Int,

    @SerializedName("userNote")
    val userNote: String?,

    @SerializedName("communityTags")
    val communityTags: List<String> = emptyList()
) : Serializable
