package com.draritro.copilot.network

import com.google.gson.annotations.SerializedName

/**
 * Answer of register and login; SessionManager.saveSession keeps every field.
 */
data class AuthResponse(
    @SerializedName("accessToken") val accessToken: String,
    @SerializedName("refreshToken") val refreshToken: String?,
    @SerializedName("userId") val userId: String,
    @SerializedName("email") val email: String,
    @SerializedName("fullName") val fullName: String
)
