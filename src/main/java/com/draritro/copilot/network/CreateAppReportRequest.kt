package com.draritro.copilot.network

import com.google.gson.annotations.SerializedName

data class CreateAppReportRequest(
    @SerializedName("type") val type: String,
    @SerializedName("category") val category: String,
    @SerializedName("description") val description: String,
    @SerializedName("deviceModel") val deviceModel: String,
    @SerializedName("appVersion") val appVersion: String
)
