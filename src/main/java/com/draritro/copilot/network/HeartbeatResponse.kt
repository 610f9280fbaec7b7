/*
 * Gson model of a heartbeat reply: a success flag, a ghost-mode flag and the last heartbeat time
 * as a string.
 */
package com.draritro.copilot.network

import com.google.gson.annotations.SerializedName

data class HeartbeatResponse(
    @SerializedName("success")
    val success: Boolean,

    @SerializedName("isGhostMode")
    val isGhostMode: Boolean,

    @SerializedName("lastHeartbeat")
    val lastHeartbeat: String
)
