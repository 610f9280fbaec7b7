/*
 * Receives calls from JavaScript in a web map and passes them to Kotlin callbacks on the Android
 * main thread. Click payloads arrive as JSON strings, are parsed with mapGson on the calling
 * thread, then posted to the main looper.
 */
package com.draritro.copilot.features.map

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import com.draritro.copilot.network.CourierMapItemDto
import com.draritro.copilot.network.RestaurantHotZoneDto

internal class RadarWebBridge(
    private val onCourierSelect: (CourierMapItemDto) -> Unit,
    private val onHotZoneSelect: (RestaurantHotZoneDto) -> Unit,
    private val onReady: () -> Unit,
) {
    @JavascriptInterface
    fun onMapReady() {
        // JavascriptInterface methods run on a background thread, so each callback is posted to
        // the main looper.
        Handler(Looper.getMainLooper()).post { onReady() }
    }

    @JavascriptInterface
    fun onCourierClick(json: String) {
        try {
            val selected = mapGson.fromJson(json, CourierMapItemDto::class.java)
            Handler(Looper.getMainLooper()).post {
                onCourierSelect(selected)
            }
        } catch (e: Exception) {
            // Malformed JSON is caught here and only printed, so no callback fires.
            e.printStackTrace()
        }
    }

    @JavascriptInterface
    fun onHotZoneClick(json: String) {
        try {
            val selected = mapGson.fromJson(json, RestaurantHotZoneDto::class.java)
            Handler(Looper.getMainLooper()).post {
                onHotZoneSelect(selected)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
