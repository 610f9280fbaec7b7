package com.draritro.copilot.network

import com.google.gson.annotations.SerializedName

data class CreatePixOrderRequest(
    @SerializedName("fullName") val fullName: String,
    @SerializedName("email") val email: String,
    @SerializedName("planName") val planName: String
)
