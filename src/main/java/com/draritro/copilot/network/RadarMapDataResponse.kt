/*
 * Carries the courier and hot-zone lists for the radar map, filled by Gson and Serializable so it
 * can be passed as a whole.
 */
package com.draritro.copilot.network

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class RadarMapDataResponse(
    @SerializedName("activeCouriers")
    val activeCouriers: List<CourierMapItemDto>? = emptyList(),

    @SerializedName("hotZones")
    val hotZones: List<RestaurantHotZoneDto>? = emptyList(),

    @SerializedName("generatedAt")
    val timestamp: String = ""
) : Serializable {
    /**
     * If the JSON holds an explicit null, the list can be null despite its default, so this getter
     * returns an empty list instead.
     */
    val safeActiveCouriers: List<CourierMapItemDto>
        get() = activeCouriers ?: emptyList()

    val safeHotZones: List<RestaurantHotZoneDto>
        get() = hotZones ?: emptyList()
}
