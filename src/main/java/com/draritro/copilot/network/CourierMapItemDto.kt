package com.draritro.copilot.network

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A courier on the radar map. Gson carries it to the map page and back through its bridge.
 */
data class CourierMapItemDto(
    @SerializedName("id") val id: String = "",
    @SerializedName("latitude") val latitude: Double = 0.0,
    @SerializedName("longitude") val longitude: Double = 0.0,
    @SerializedName("pilotDisplayName") val pilotDisplayName: String? = null,
    @SerializedName("status") val status: String? = null,
    @SerializedName("currentStoreName") val currentStoreName: String? = null,
    @SerializedName("waitingMinutes") val waitingMinutes: Int = 0,
    @SerializedName("sosActive") val sosActive: Boolean? = false,
    @SerializedName("sosCategory") val sosCategory: String? = null,
    @SerializedName("sosDescription") val sosDescription: String? = null
) : Serializable {
    fun isSosActive(): Boolean = sosActive == true
}
