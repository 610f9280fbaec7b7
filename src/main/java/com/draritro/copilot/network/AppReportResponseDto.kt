package com.draritro.copilot.network

import com.google.gson.annotations.SerializedName

data class AppReportResponseDto(
    @SerializedName("success") val success: Boolean = false
)
