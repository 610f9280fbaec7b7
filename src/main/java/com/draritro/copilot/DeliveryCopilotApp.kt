/*
 * Sets up process-wide state when the application starts, in a fixed order. It first stores itself
 * in the companion field that getInstance reads, so getInstance throws
 * UninitializedPropertyAccessException only when called before onCreate. It then resets seeded
 * blocked-list preferences once, initializes SessionManager and registers the three notification
 * channels whose IDs the companion exposes for code that posts notifications.
 */
package com.draritro.copilot

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.draritro.copilot.network.SessionManager

class DeliveryCopilotApp : Application() {

    override fun onCreate() {
        super.onCreate()
        app = this
        
        clearInitialDemoBlocks()
        SessionManager.init(this)
        createNotificationChannels()
    }

    /**
     * The boolean flag gates the whole block, so later launches leave user edits alone. Each list
     * is emptied only when it was never saved (null) or still equals its exact seeded text. Any
     * other stored value is kept, including the same names in a different order or with different
     * spacing.
     */
    private fun clearInitialDemoBlocks() {
        val prefs = getSharedPreferences("delivery_helper_prefs", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("blocked_defaults_cleared_v2", false)) {
            val editor = prefs.edit()
            val savedDest = prefs.getString("blocked_destinations_str", null)
            val savedNeigh = prefs.getString("blocked_neighborhoods_str", null)
            val savedRest = prefs.getString("blocked_restaurants_str", null)
            
            if (savedDest == null || savedDest == "Guaianases, Cidade Tiradentes, Graja\u00fa") {
                editor.putString("blocked_destinations_str", "")
            }
            if (savedNeigh == null || savedNeigh == "Guaianases, Cidade Tiradentes, Graja\u00fa") {
                editor.putString("blocked_neighborhoods_str", "")
            }
            if (savedRest == null || savedRest == "Habib's Centro, McDonald's Shopping") {
                editor.putString("blocked_restaurants_str", "")
            }
            // The flag goes into the same editor as the clears, so they are committed together;
            // apply writes to disk asynchronously.
            editor.putBoolean("blocked_defaults_cleared_v2", true)
            editor.apply()
        }
    }

    /**
     * Channel IDs must match the ones used when posting. Recreating a channel that already exists
     * with the same ID does not change its importance once it has been created, so changing that
     * needs a new ID.
     */
    private fun createNotificationChannels() {
        val notificationManager = getSystemService(NotificationManager::class.java)

        // 1. Foreground service notification, prioridade DEFAULT
        val foregroundChannel = NotificationChannel(
            CHANNEL_RADAR_SERVICE,
            "Radar do Motoboy (Ativo)",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Notificação permanente indicando que o Radar do Motoboy está ativo capturando corridas da Keeta."
            setShowBadge(false)
        }

        // 2. Floating Overlay Notification: Silenciosa e visível com prioridade LOW
        val overlayChannel = NotificationChannel(
            CHANNEL_OVERLAY_SERVICE,
            "Radar do Motoboy • Janela Flutuante",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Notificação indicando que a janela flutuante do Radar do Motoboy está ativa."
            setShowBadge(false)
        }

        // 3. SOS Emergency Alert Channel: Alta prioridade com vibração
        val sosChannel = NotificationChannel(
            CHANNEL_SOS_ALERT,
            "🚨 Alertas de Socorro SOS (Comunidade)",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Notificações prioritárias quando um motoboy parceiro solicita socorro de emergência num raio de até 10 km."
            enableVibration(true)
            // Android reads this as alternating off and on durations in milliseconds: wait 0,
            // vibrate 400, pause 200, vibrate 400, pause 200, vibrate 600.
            vibrationPattern = longArrayOf(0, 400, 200, 400, 200, 600)
            setShowBadge(true)
        }

        // getSystemService may return null; in that case no channel is created and no error is
        // raised.
        notificationManager?.createNotificationChannel(foregroundChannel)
        notificationManager?.createNotificationChannel(overlayChannel)
        notificationManager?.createNotificationChannel(sosChannel)
    }

    companion object {
        const val CHANNEL_RADAR_SERVICE = "channel_delivery_radar_v2"
        const val CHANNEL_OVERLAY_SERVICE = "channel_delivery_overlay"
        const val CHANNEL_SOS_ALERT = "channel_delivery_sos_alert"

        private var app: DeliveryCopilotApp? = null

        fun getInstance(): DeliveryCopilotApp {
            return app ?: throw UninitializedPropertyAccessException("lateinit property instance has not been initialized")
        }
    }
}
