/*
 * Login body that Gson serializes, holding the email, password, installation id and device name,
 * each under its own JSON key.
 */
package com.draritro.copilot.network

import com.google.gson.annotations.SerializedName

data class LoginRequest(
    @SerializedName("email")
    val email: String,

    @SerializedName("password")
    val password: String,

    @SerializedName("installationId")
    val installationId: String,

    @SerializedName("deviceName")
    val deviceName: String
)
