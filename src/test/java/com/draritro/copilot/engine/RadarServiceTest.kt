package com.draritro.copilot.engine

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import com.draritro.copilot.engine.lifecycle.AppDeliveryState
import com.draritro.copilot.engine.lifecycle.DeliveryStateMachine
import com.draritro.copilot.engine.service.RadarForegroundService
import com.draritro.copilot.engine.service.RadarNotificationReceiver
import com.draritro.copilot.support.Engine
import com.draritro.copilot.support.Sessions
import com.draritro.copilot.support.StandIns
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class RadarServiceTest {
    private val app by lazy { Sessions.app() as Application }
    private val notifications by lazy { app.getSystemService(NotificationManager::class.java)!! }
    private lateinit var controller: ServiceController<RadarForegroundService>
    private val name = "Piloto ${java.util.UUID.randomUUID().toString().take(6)}"

    @Before
    fun setUp() {
        Engine.reset()
        Sessions.loggedIn(fullName = name)
        Engine.locate()
    }

    private fun startRadar() {
        controller = Robolectric.buildService(
            RadarForegroundService::class.java,
            Intent(app, RadarForegroundService::class.java).setAction(RadarForegroundService.ACTION_START)
        ).create().startCommand(0, 1)
    }

    /** Hands the service what the app asked the system to start, as the system would. */
    private fun deliverStartedIntents() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            controller.get().onStartCommand(intent, 0, 2)
        }
    }

    private fun radarNotification(): Notification = shadowOf(notifications).getNotification(RadarForegroundService.NOTIFICATION_ID)

    private fun tap(pendingIntent: PendingIntent) {
        RadarNotificationReceiver().onReceive(app, shadowOf(pendingIntent).savedIntent)
        deliverStartedIntents()
    }

    private fun action(title: String) = radarNotification().actions.first { it.title == title }.actionIntent

    @After
    fun tearDown() = Engine.settle()

    @Test
    fun theNotificationPausesResumesIsRestoredAndClosesTheApp() {
        startRadar()
        val started = shadowOf(controller.get()).lastForegroundNotification
        assertEquals("Radar do Motoboy • Ativo", started.extras.getString(Notification.EXTRA_TITLE))
        notifications.notify(RadarForegroundService.NOTIFICATION_ID, started)

        tap(action("Pausar"))
        assertEquals("Radar do Motoboy • Pausado", radarNotification().extras.getString(Notification.EXTRA_TITLE))
        assertTrue(Sessions.prefs().getBoolean("radar_is_paused", false))

        tap(action("Retomar"))
        assertEquals("Radar do Motoboy • Ativo", radarNotification().extras.getString(Notification.EXTRA_TITLE))

        notifications.cancel(RadarForegroundService.NOTIFICATION_ID)
        tap(started.deleteIntent)
        assertEquals("Radar do Motoboy • Ativo", shadowOf(controller.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))

        tap(action("Fechar App"))
        assertTrue(RadarForegroundService.isAppClosed(app))
        assertEquals(0, shadowOf(notifications).allNotifications.size)
    }

    @Test
    fun theWatchdogWarnsWhenTheAccessibilityServiceIsOff() {
        startRadar()
        Engine.await("the watchdog's warning", timeoutMs = 12_000) {
            shadowOf(notifications).getNotification(RadarForegroundService.NOTIFICATION_ID)
                ?.extras?.getString(Notification.EXTRA_TITLE) == "Acessibilidade Desativada!"
        }
    }

    @Test
    fun thePresenceHeartbeatGoesOnItsTimerAndOnAStateChange() {
        val partner = StandIns.register(StandIns.uniqueEmail("parceiro"))
        fun me(): JSONObject? {
            val couriers = JSONObject(StandIns.call("GET", "api/v1/radar/map-data?lat=-23.567&lng=-46.693", null, partner))
                .getJSONArray("activeCouriers")
            return (0 until couriers.length()).map { couriers.getJSONObject(it) }.firstOrNull { it.optString("pilotDisplayName") == name }
        }
        startRadar()
        Engine.await("the first heartbeat") { me()?.getString("status") == "AVAILABLE" }

        DeliveryStateMachine.updateGlobalDetails(store = "Burger Place")
        DeliveryStateMachine.updateGlobalState(AppDeliveryState.ARRIVED_AT_RESTAURANT)
        deliverStartedIntents()
        Engine.await("the heartbeat of the new state") { me()?.getString("status") == "WAITING_STORE" }
        assertEquals("Burger Place", me()!!.getString("currentStoreName"))
    }
}
