/*
 * Holds the registration request body, which Gson writes out under the SerializedName keys.
 */
package com.draritro.copilot.network

import com.google.gson.annotations.SerializedName

/**
 * Only phone and acceptedTerms have defaults, so acceptedTerms is false unless the caller passes
 * true.
 */
data class RegisterRequest(
    @SerializedName("email") val email: String,
    @SerializedName("password") val password: String,
    @SerializedName("fullName") val fullName: String,
    @SerializedName("phone") val phone: String = "",
    @SerializedName("installationId") val installationId: String,
    @SerializedName("deviceName") val deviceName: String,
    @SerializedName("acceptedTerms") val acceptedTerms: Boolean = false
)
