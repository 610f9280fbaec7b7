package com.draritro.copilot

import android.app.NotificationManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.draritro.copilot.network.SessionManager
import com.draritro.copilot.support.Engine
import com.draritro.copilot.support.Sessions
import com.draritro.copilot.support.StandIns
import com.draritro.copilot.support.awaitText
import com.draritro.copilot.support.tap
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RadarMapTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var token: String
    private val partnerName = "Carlos ${java.util.UUID.randomUUID().toString().take(4)}"

    @Before
    fun setUp() {
        Engine.reset()
        Sessions.loggedIn()
        token = SessionManager.getToken()!!
        Engine.locate()
    }

    @After
    fun tearDown() = Engine.settle()

    private fun partner(): String {
        val partner = StandIns.register(StandIns.uniqueEmail("parceiro"), fullName = partnerName)
        StandIns.call("POST", "api/v1/radar/presence/heartbeat", JSONObject(mapOf(
            "latitude" to -23.5600, "longitude" to -46.6900, "waitingMinutes" to 0, "status" to "AVAILABLE", "isGhostMode" to false
        )).toString(), partner)
        return partner
    }

    private fun webView(scenario: ActivityScenario<MainActivity>): WebView? {
        var found: WebView? = null
        fun search(view: View) {
            if (view is WebView) found = view
            if (view is ViewGroup) (0 until view.childCount).forEach { search(view.getChildAt(it)) }
        }
        scenario.onActivity { search(it.window.decorView) }
        return found
    }

    @Test
    fun theMapDataReachesThePageAndTheBridgeOpensACouriersDetails() {
        partner()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.tap("Radar")
            compose.waitUntil(15_000) { webView(scenario)?.let { shadowOf(it).lastEvaluatedJavascript?.contains(partnerName) } == true }
            val web = webView(scenario)!!
            assertTrue(shadowOf(web).lastEvaluatedJavascript.startsWith("if (window.renderRadarData) { window.renderRadarData("))
            assertEquals("file:///android_asset/radar_map.html", shadowOf(web).lastLoadedUrl)

            val bridge = shadowOf(web).getJavascriptInterface("RadarBridge") as com.draritro.copilot.features.map.RadarWebBridge
            bridge.onCourierClick(JSONObject(mapOf("id" to "x", "latitude" to -23.56, "longitude" to -46.69, "pilotDisplayName" to partnerName, "status" to "AVAILABLE")).toString())
            compose.awaitText("Status: AVAILABLE")
        }
    }

    @Test
    fun aPartnersSosNearbyNotifiesOnce() {
        val partner = partner()
        StandIns.call("POST", "api/v1/radar/sos/trigger", JSONObject(mapOf(
            "latitude" to -23.5600, "longitude" to -46.6900, "category" to "Pneu furado", "description" to "Av. Rebouças", "sendToWhatsApp" to false
        )).toString(), partner)
        val notifications = Sessions.app().getSystemService(NotificationManager::class.java)!!
        fun sosNotifications() = shadowOf(notifications).allNotifications.filter { it.channelId == DeliveryCopilotApp.CHANNEL_SOS_ALERT }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.tap("Radar")
            compose.waitUntil(15_000) { sosNotifications().isNotEmpty() }
            compose.tap("Atualizar")
            Thread.sleep(500)
            compose.waitForIdle()
            assertEquals(1, sosNotifications().size)
        }
    }

    @Test
    fun ghostModeSwitchesOnAndOff() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.tap("Radar")
            compose.onNode(androidx.compose.ui.test.isToggleable()).performClick()
            assertTrue(Sessions.prefs().getBoolean("radar_ghost_mode", false))
            compose.onNode(androidx.compose.ui.test.isToggleable()).performClick()
            assertFalse(Sessions.prefs().getBoolean("radar_ghost_mode", true))
        }
    }
}
