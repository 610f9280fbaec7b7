/*
 * Exercises RadarForegroundService under a ServiceController. It covers the start notification,
 * the pause, resume, restore and close actions handled by RadarNotificationReceiver, the
 * accessibility watchdog warning, and the presence heartbeat. Robolectric queues startService
 * intents instead of delivering them, so deliverStartedIntents forwards them to the same
 * controlled instance after each action. The heartbeat is checked by asking the backend's map
 * data, through a second account, for this test's courier name.
 */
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
import android.location.Location
import android.location.LocationManager
import com.draritro.copilot.engine.geo.LocationRouteService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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
    /**
     * NotificationManager is read lazily from the app, so it belongs to the app set up in setUp.
     */
    private val app by lazy { Sessions.app() as Application }
    private val notifications by lazy { app.getSystemService(NotificationManager::class.java)!! }
    private lateinit var controller: ServiceController<RadarForegroundService>
    /**
     * The random suffix lets the map lookup find this test's courier among others.
     */
    private val name = "Piloto ${java.util.UUID.randomUUID().toString().take(6)}"

    @Before
    fun setUp() {
        Engine.reset()
        Sessions.loggedIn(fullName = name)
        Engine.locate()
    }

    private fun startRadar() {
        // Built with ACTION_START and moved through onCreate and a first onStartCommand with start
        // id 1.
        controller = Robolectric.buildService(
            RadarForegroundService::class.java,
            Intent(app, RadarForegroundService::class.java).setAction(RadarForegroundService.ACTION_START)
        ).create().startCommand(0, 1)
    }

    /** Hands the service what the app asked the system to start, as the system would. */
    private fun deliverStartedIntents() {
        // Later commands use start id 2 and go to the same instance, so its state carries over
        // from the start.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            controller.get().onStartCommand(intent, 0, 2)
        }
    }

    /**
     * This reads what was posted under the service's notification id, as opposed to the foreground
     * notification recorded by the shadow.
     */
    private fun radarNotification(): Notification = shadowOf(notifications).getNotification(RadarForegroundService.NOTIFICATION_ID)

    private fun tap(pendingIntent: PendingIntent) {
        // The receiver gets the intent saved in the PendingIntent, just as a tap would deliver it.
        RadarNotificationReceiver().onReceive(app, shadowOf(pendingIntent).savedIntent)
        deliverStartedIntents()
    }

    /**
     * first() throws if the current notification has no action with that title, so every tap also
     * checks which buttons are shown.
     */
    private fun action(title: String) = radarNotification().actions.first { it.title == title }.actionIntent

    @After
    fun tearDown() = Engine.settle()

    @Test
    fun theNotificationPausesResumesIsRestoredAndClosesTheApp() {
        startRadar()
        // The foreground notification is read from the service shadow, because starting in the
        // foreground posts nothing to the manager shadow.
        val started = shadowOf(controller.get()).lastForegroundNotification
        assertEquals("Radar do Motoboy • Ativo", started.extras.getString(Notification.EXTRA_TITLE))
        // Posting it by hand lets radarNotification() and the first action lookup find it.
        notifications.notify(RadarForegroundService.NOTIFICATION_ID, started)

        tap(action("Pausar"))
        assertEquals("Radar do Motoboy • Pausado", radarNotification().extras.getString(Notification.EXTRA_TITLE))
        // The paused flag is kept in preferences as well as in the notification title.
        assertTrue(Sessions.prefs().getBoolean("radar_is_paused", false))

        tap(action("Retomar"))
        assertEquals("Radar do Motoboy • Ativo", radarNotification().extras.getString(Notification.EXTRA_TITLE))

        // Cancelling the notification and firing its delete intent stands for the user swiping it
        // away. The service must then go back to the foreground with the active title.
        notifications.cancel(RadarForegroundService.NOTIFICATION_ID)
        tap(started.deleteIntent)
        assertEquals("Radar do Motoboy • Ativo", shadowOf(controller.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))

        tap(action("Fechar App"))
        // After close, the service reports the app as closed and leaves no notification behind.
        assertTrue(RadarForegroundService.isAppClosed(app))
        assertEquals(0, shadowOf(notifications).allNotifications.size)
        DeliveryStateMachine.updateGlobalState(AppDeliveryState.GOING_TO_RESTAURANT)
        // A state change after close is checked against the started-service queue, which must stay
        // empty.
        assertNull("a closed app starts no service for a heartbeat", shadowOf(app).nextStartedService)
    }

    @Test
    fun anAccessibilityChangeBringsTheRadarUpInTheForeground() {
        // Both static notifiers are expected to queue a start of the service, and the test builds
        // the service from that queued intent.
        for (notify in listOf(RadarForegroundService::notifyAccessibilityDisconnected, RadarForegroundService::notifyAccessibilityConnected)) {
            notify(app)
            val service = Robolectric.buildService(RadarForegroundService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
            // The service has to call startForeground during its first start command.
            assertNotNull("promoted at its start", shadowOf(service.get()).lastForegroundNotification)
            // Each service is destroyed before the next loop, so the second check starts fresh.
            service.destroy()
        }
    }

    @Test
    fun theWatchdogWarnsWhenTheAccessibilityServiceIsOff() {
        startRadar()
        // The test reads the posted notification's title, and the null-safe chain makes a missing
        // notification count as not warned.
        fun warned() = shadowOf(notifications).getNotification(RadarForegroundService.NOTIFICATION_ID)
            ?.extras?.getString(Notification.EXTRA_TITLE) == "Acessibilidade Desativada!"
        // The longer timeout leaves room for the watchdog's own check interval.
        Engine.await("the watchdog's warning", timeoutMs = 12_000) { warned() }

        // Pausing and resuming puts the normal notification back; the watchdog warns again.
        RadarForegroundService.pause(app)
        // Pause and resume only queue intents, so nothing changes until they are delivered.
        RadarForegroundService.resume(app)
        deliverStartedIntents()
        // Right after the resume, the normal notification has replaced the warning.
        assertFalse(warned())
        Engine.await("the watchdog's warning after the resume", timeoutMs = 12_000) { warned() }
    }

    @Test
    fun thePresenceHeartbeatGoesOnItsTimerAndOnAStateChange() {
        // A second account reads the map, so the courier list is fetched as seen by someone else.
        val partner = StandIns.register(StandIns.uniqueEmail("parceiro"))
        fun me(): JSONObject? {
            // The map is asked around a fixed point, and the courier's heartbeat position has to
            // fall inside that view.
            val couriers = JSONObject(StandIns.call("GET", "api/v1/radar/map-data?lat=-23.567&lng=-46.693", null, partner))
                .getJSONArray("activeCouriers")
            return (0 until couriers.length()).map { couriers.getJSONObject(it) }.firstOrNull { it.optString("pilotDisplayName") == name }
        }
        startRadar()
        // The first heartbeat reports the courier as AVAILABLE.
        Engine.await("the first heartbeat") { me()?.getString("status") == "AVAILABLE" }

        // The precise fix it holds grows old, and the providers now have a fresher, less precise one.
        LocationRouteService::class.java.getDeclaredField("lastLocationTimestamp").apply { isAccessible = true }
            .setLong(LocationRouteService, System.currentTimeMillis() - 120_000)
        val manager = app.getSystemService(LocationManager::class.java)!!
        val fresher = Location(LocationManager.GPS_PROVIDER).apply { latitude = -23.5610; longitude = -46.6560; accuracy = 30f; time = System.currentTimeMillis() }
        // The fresher fix is set on every enabled provider, so whichever one the service reads
        // returns it.
        manager.getProviders(true).forEach { shadowOf(manager).setLastKnownLocation(it, fresher) }
        // The store is set before the state so that the heartbeat sent for the new state already
        // carries it.
        DeliveryStateMachine.updateGlobalDetails(store = "Burger Place")
        DeliveryStateMachine.updateGlobalState(AppDeliveryState.ARRIVED_AT_RESTAURANT)
        // The state change queues a service start, and the heartbeat it triggers runs only once
        // that intent is delivered.
        deliverStartedIntents()
        Engine.await("the heartbeat of the new state") { me()?.getString("status") == "WAITING_STORE" }
        assertEquals("Burger Place", me()!!.getString("currentStoreName"))
        // The reported latitude matches the fresher fix, -23.5610, and not the one from setUp.
        assertEquals(-23.5610, me()!!.getDouble("latitude"), 0.0001)
    }
}
