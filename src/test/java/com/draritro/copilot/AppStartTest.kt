/*
 * Checks what starting DeliveryCopilotApp leaves behind under Robolectric. It covers three
 * notification channels with their importances, a dev_ installation id, the registered app
 * instance, and a one-time blanking of the block lists kept in preferences. The second test calls
 * onCreate again by hand to show that the blanking is gated by a stored flag. With the flag set,
 * edited lists are spared. With the flag reset, the destination and neighbourhood lists are
 * cleared again.
 */
package com.draritro.copilot

import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.draritro.copilot.network.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * ApplicationProvider returns the application Robolectric has already created, so its onCreate
     * has run before either test body starts.
     */
    private val app: DeliveryCopilotApp = ApplicationProvider.getApplicationContext()
    private val prefs = app.getSharedPreferences("delivery_helper_prefs", Context.MODE_PRIVATE)

    @Test
    fun startCreatesTheThreeChannelsWithTheirImportances() {
        val manager = app.getSystemService(NotificationManager::class.java)!!
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel(DeliveryCopilotApp.CHANNEL_RADAR_SERVICE).importance)
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel(DeliveryCopilotApp.CHANNEL_OVERLAY_SERVICE).importance)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(DeliveryCopilotApp.CHANNEL_SOS_ALERT).importance)
        // Only the dev_ prefix is checked, and the rest of the id may be anything.
        assertTrue(SessionManager.getInstallationId().startsWith("dev_"))
        assertEquals(app, DeliveryCopilotApp.getInstance())
    }

    @Test
    fun demoBlockListsAreBlankedOnceAndAnEditedListIsKept() {
        // The default passed is null, so these asserts prove the lists were written as empty
        // strings, not left missing.
        assertEquals("", prefs.getString("blocked_destinations_str", null))
        assertEquals("", prefs.getString("blocked_restaurants_str", null))

        val preset = "Guaianases, Cidade Tiradentes, Graja\u00fa"
        prefs.edit().putString("blocked_destinations_str", preset).commit()
        // The clear flag is still set from the first start, so this onCreate must leave the edited
        // destination list untouched.
        app.onCreate()
        assertEquals("a second start leaves the lists alone", preset, prefs.getString("blocked_destinations_str", null))

        // Setting the flag back to false lets the next onCreate blank again. The destination and
        // neighbourhood lists go empty, while the restaurant list keeps its value.
        prefs.edit().putBoolean("blocked_defaults_cleared_v2", false)
            .putString("blocked_neighborhoods_str", preset)
            .putString("blocked_restaurants_str", "Pizzaria do Bairro").commit()
        app.onCreate()
        assertEquals("", prefs.getString("blocked_destinations_str", null))
        assertEquals("", prefs.getString("blocked_neighborhoods_str", null))
        assertEquals("Pizzaria do Bairro", prefs.getString("blocked_restaurants_str", null))
    }
}
