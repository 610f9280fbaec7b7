package com.draritro.copilot.network

import com.google.gson.annotations.SerializedName

data class AppVersionCheckDto(
    @SerializedName("isUpdateRequired") val isUpdateRequired: Boolean = false,
    @SerializedName("minSupportedVersionCode") val minSupportedVersionCode: Int = 0,
    @SerializedName("latestVersionName") val latestVersionName: String = "",
    @SerializedName("releaseNotes") val releaseNotes: String = "",
    @SerializedName("updateUrl") val updateUrl: String = ""
)
