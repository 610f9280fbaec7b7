/*
 * Request body reporting the courier's position, current store, minutes waited, status and
 * ghost-mode flag.
 */
package com.draritro.copilot.network

import com.google.gson.annotations.SerializedName

/**
 * Only pilotDisplayName has a default, so callers may omit it; currentStoreName is nullable but
 * must still be passed explicitly.
 */
data class CourierHeartbeatRequest(
    @SerializedName("latitude")
    val latitude: Double,

    @SerializedName("longitude")
    val longitude: Double,

    @SerializedName("currentStoreName")
    val currentStoreName: String?,

    @SerializedName("waitingMinutes")
    val waitingMinutes: Int,

    @SerializedName("status")
    val status: String,

    @SerializedName("isGhostMode")
    val isGhostMode: Boolean,

    // Nick/perfil ativo do piloto. Opcional.
    @SerializedName("pilotDisplayName")
    val pilotDisplayName: String? = null
)
