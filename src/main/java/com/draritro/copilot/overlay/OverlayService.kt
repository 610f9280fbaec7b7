/*
 * Started service that shows or hides the overlay through OverlayManager, depending on the intent
 * action. SHOW_OFFER builds a DeliveryAnalyzeResponse from the JSON extra or, when that extra is
 * blank, from a serializable extra; if neither yields a value, nothing is shown. Destroying the
 * service also hides the overlay.
 */
package com.draritro.copilot.overlay

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.draritro.copilot.network.DeliveryAnalyzeResponse
import com.google.gson.Gson

class OverlayService : Service() {

    companion object {
        const val ACTION_SHOW_OFFER = "com.draritro.copilot.SHOW_OFFER"
        const val ACTION_HIDE = "com.draritro.copilot.HIDE_OVERLAY"
        const val EXTRA_ANALYSIS_JSON = "extra_analysis_json"
        const val EXTRA_ANALYSIS_DATA = "extra_analysis_data"
    }

    private val gson = Gson()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_SHOW_OFFER -> {
                // Prefere o JSON; sem ele, usa o extra serializado
                val data = intent.getStringExtra(EXTRA_ANALYSIS_JSON)
                // Malformed JSON yields null and does not try the serializable extra; only a null
                // or blank JSON string leads to the fallback.
                val result = if (!data.isNullOrBlank()) {
                    try {
                        gson.fromJson(data, DeliveryAnalyzeResponse::class.java)
                    } catch (e: Exception) { null }
                } else {
                    // Fallback: tenta o extra como DeliveryAnalyzeResponse serializado
                    intent.getSerializableExtra(EXTRA_ANALYSIS_DATA) as? DeliveryAnalyzeResponse
                }
                result?.let { OverlayManager.show(this, it) }
            }
            ACTION_HIDE -> {
                OverlayManager.hide()
            }
        }
        // START_NOT_STICKY means the system does not restart the service after killing it unless
        // start intents are still pending.
        return START_NOT_STICKY
    }

    /**
     * Returning null makes the service start-only; it cannot be bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        OverlayManager.hide()
    }
}
