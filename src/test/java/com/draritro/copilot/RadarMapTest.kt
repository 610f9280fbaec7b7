/*
 * Exercises the radar screen: the map page in a WebView, the RadarBridge that page calls back
 * through, SOS alerts, ghost mode, restaurant reviews, the arrival prompt and wrong-location
 * reports. Other couriers are created on the backend through StandIns, each with a heartbeat or an
 * SOS. The tests then watch for the map data reaching the page as evaluated JavaScript, for
 * notifications posted for SOS alerts and for the toasts shown when forms finish. Most map taps
 * are replayed by calling the bridge directly, while one test runs the page's own script in Rhino
 * to check its hit-testing. Each test starts from a reset engine, a logged-in session and
 * Engine.locate.
 */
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
import com.draritro.copilot.engine.lifecycle.AppDeliveryState
import com.draritro.copilot.engine.lifecycle.DeliveryStateMachine
import com.draritro.copilot.network.SessionManager
import com.draritro.copilot.support.Engine
import com.draritro.copilot.support.Sessions
import com.draritro.copilot.support.StandIns
import com.draritro.copilot.support.awaitThat
import com.draritro.copilot.support.awaitText
import com.draritro.copilot.support.flipSwitch
import com.draritro.copilot.support.press
import com.draritro.copilot.support.startedActivities
import com.draritro.copilot.support.replace
import com.draritro.copilot.support.tap
import com.draritro.copilot.support.type
import androidx.compose.ui.test.onNodeWithContentDescription
import org.robolectric.shadows.ShadowToast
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
    /**
     * The logged-in courier's token, read after login in setUp and used to query the backend as
     * that courier.
     */
    private lateinit var token: String
    /**
     * Built once per test instance, so every partner created in one test shares this name, and the
     * four random characters keep names apart between tests.
     */
    private val partnerName = "Carlos ${java.util.UUID.randomUUID().toString().take(4)}"

    @Before
    fun setUp() {
        Engine.reset()
        Sessions.loggedIn()
        token = SessionManager.getToken()!!
        // Called after login and before any launch, so the screen starts with a location already
        // set.
        Engine.locate()
    }

    @After
    fun tearDown() = Engine.settle()

    /**
     * Registers a fresh account under partnerName and posts one AVAILABLE, non-ghost heartbeat at
     * a fixed point so the account shows on the map. It returns the value register gave back,
     * which later calls pass as that account's credential.
     */
    private fun partner(): String {
        val partner = StandIns.register(StandIns.uniqueEmail("parceiro"), fullName = partnerName)
        StandIns.call("POST", "api/v1/radar/presence/heartbeat", JSONObject(mapOf(
            "latitude" to -23.5600, "longitude" to -46.6900, "waitingMinutes" to 0, "status" to "AVAILABLE", "isGhostMode" to false
        )).toString(), partner)
        return partner
    }

    /**
     * Walks the decor view tree depth first on the main thread and returns the last WebView it
     * visits. It returns null while the map has not been built yet.
     */
    private fun webView(scenario: ActivityScenario<MainActivity>): WebView? {
        var found: WebView? = null
        fun search(view: View) {
            if (view is WebView) found = view
            if (view is ViewGroup) (0 until view.childCount).forEach { search(view.getChildAt(it)) }
        }
        scenario.onActivity { search(it.window.decorView) }
        return found
    }

    /** The JavaScript bridge that MapScreen hands the map page. */
    private fun bridge(web: WebView) = shadowOf(web).getJavascriptInterface("RadarBridge") as com.draritro.copilot.features.map.RadarWebBridge

    /** Opens the zone "Cantina", about 4 km from the courier, as a tap on the map page does. */
    private fun openCantina(scenario: ActivityScenario<MainActivity>) {
        // Waits up to 5 seconds for the WebView, because the bridge lookup needs that view to
        // exist.
        compose.tap("Radar")
        compose.awaitThat(5_000) { webView(scenario) != null }
        val zone = JSONObject(mapOf("id" to "cantina", "name" to "Cantina", "latitude" to -23.60, "longitude" to -46.70))
        // The JSON carries only the fields given to the zone click here: id, name and coordinates.
        bridge(webView(scenario)!!).onHotZoneClick(zone.toString())
        // The "Local errado?" action appears only once the zone sheet is open, so waiting for it
        // shows the click was handled.
        compose.awaitText("Local errado?")
    }

    @Test
    fun theMapDataReachesThePageAndTheBridgeOpensACouriersDetails() {
        partner()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.tap("Radar")
            // The page receives data only through evaluated JavaScript. The partner's name showing
            // up in the last script therefore proves the heartbeat travelled from the backend into
            // the page.
            compose.awaitThat { webView(scenario)?.let { shadowOf(it).lastEvaluatedJavascript?.contains(partnerName) } == true }
            val web = webView(scenario)!!
            // Data is pushed through a guarded call, so a page whose render function is not yet
            // defined raises no error.
            assertTrue(shadowOf(web).lastEvaluatedJavascript.startsWith("if (window.renderRadarData) { window.renderRadarData("))
            assertEquals("file:///android_asset/radar_map.html", shadowOf(web).lastLoadedUrl)

            // Simulates a tap on a courier dot, and the details sheet must show the status taken
            // from the JSON.
            bridge(web).onCourierClick(JSONObject(mapOf("id" to "x", "latitude" to -23.56, "longitude" to -46.69, "pilotDisplayName" to partnerName, "status" to "AVAILABLE")).toString())
            compose.awaitText("Status: AVAILABLE")
        }
    }

    @Test
    fun aTapOnTheMapOpensTheZoneAndACourierOnlyOnItsOwnDot() {
        // The page is read from the app's assets, so the test runs the shipped script rather than
        // a copy.
        val page = Sessions.app().assets.open("radar_map.html").bufferedReader().readText()
        // The page's script, run in Rhino with just the canvas, document and window that it uses.
        val fakes = """
            var opened = [], listeners = {};
            var ctx = { fillRect: function () {}, beginPath: function () {}, arc: function () {}, fill: function () {}, stroke: function () {}, fillText: function () {} };
            var window = { innerWidth: 400, innerHeight: 400, addEventListener: function () {}, RadarBridge: {
                onCourierClick: function (json) { opened.push('courier ' + JSON.parse(json).id); },
                onHotZoneClick: function (json) { opened.push('zone ' + JSON.parse(json).name); },
                onMapReady: function () {} } };
            var document = { getElementById: function (id) { return id !== 'map' ? {} : {
                getContext: function () { return ctx; }, addEventListener: function (type, f) { listeners[type] = f; } }; } };
        """
        // A courier waits on the zone's centre (200, 200): the zone's radius is 12 px there, the dot's 6.
        val taps = """
            window.renderRadarData([{ id: 'c1', latitude: -23.56, longitude: -46.69 }],
                [{ name: 'Bar do Alemão', latitude: -23.56, longitude: -46.69, activeCouriersCount: 1 }], -23.56, -46.69);
            listeners.click({ clientX: 209, clientY: 200 });
            listeners.click({ clientX: 203, clientY: 200 });
            opened.join(', ');
        """
        // Rhino keeps its Context per thread, so this enter must be paired with the exit in
        // finally even when the assertion fails.
        val js = org.mozilla.javascript.Context.enter()
        try {
            // Level -1 makes Rhino interpret the script rather than generate classes for it.
            js.optimizationLevel = -1
            // Only the page's first script block runs, and its markup is never parsed.
            val script = page.substringAfter("<script>").substringBefore("</script>")
            // The fakes come first so the script finds window and document already defined, and
            // the taps come last so renderRadarData exists by then. The result is the value of the
            // final expression, the joined list. The first tap lands 9 px from the centre, outside
            // the 6 px dot but inside the 12 px zone, so it opens the zone. The second tap, 3 px
            // away, hits the dot and opens only the courier.
            val opened = js.evaluateString(js.initStandardObjects(), fakes + script + taps, "radar_map.html", 1, null)
            assertEquals("zone Bar do Alemão, courier c1", opened.toString())
        } finally {
            org.mozilla.javascript.Context.exit()
        }
    }

    @Test
    fun eachPartnersSosNearbyNotifiesOnce() {
        // Two partners of the same first name.
        repeat(2) {
            // Each call creates a new partner, so two separate accounts raise an SOS at the same
            // spot.
            StandIns.call("POST", "api/v1/radar/sos/trigger", JSONObject(mapOf(
                "latitude" to -23.5600, "longitude" to -46.6900, "category" to "Pneu furado", "description" to "Av. Rebouças", "sendToWhatsApp" to false
            )).toString(), partner())
        }
        val notifications = Sessions.app().getSystemService(NotificationManager::class.java)!!
        // Counts only notifications on the SOS channel and ignores any other channel the app posts
        // to.
        fun sosNotifications() = shadowOf(notifications).allNotifications.filter { it.channelId == DeliveryCopilotApp.CHANNEL_SOS_ALERT }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.tap("Radar")
            compose.awaitThat { sosNotifications().size == 2 }
            // After a manual refresh the same two alerts come back. The sleep and the idle wait
            // give the refresh time to finish before the count is checked again, and it must still
            // be 2.
            compose.tap("Atualizar")
            Thread.sleep(500)
            compose.waitForIdle()
            assertEquals(2, sosNotifications().size)
        }
    }

    @Test
    fun ghostModeSwitchesOnAndOff() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.tap("Radar")
            // The toggleable node found here is taken as the ghost-mode switch, and each tap must
            // flip the stored preference.
            compose.onNode(androidx.compose.ui.test.isToggleable()).performClick()
            assertTrue(Sessions.prefs().getBoolean("radar_ghost_mode", false))
            compose.onNode(androidx.compose.ui.test.isToggleable()).performClick()
            // The default passed is true, so only a stored false passes this check.
            assertFalse(Sessions.prefs().getBoolean("radar_ghost_mode", true))
        }
    }

    @Test
    fun mySosIsSentShownAndCancelled() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.tap("Radar")
            // Ghost mode is turned on first, so the later check can prove that sending an SOS
            // switches it off.
            compose.onNode(androidx.compose.ui.test.isToggleable()).performClick()
            compose.tap("🚨 SOS")
            compose.tap("Acidente")
            compose.type("Detalhes (opcional)", "Av. Paulista")
            compose.flipSwitch("Compartilhar no WhatsApp")
            // Called with its result unused before sending, so the later call must find exactly
            // one started activity: the share.
            scenario.startedActivities()
            compose.press("Send SOS")
            compose.awaitText("🚨 Meu SOS ativo: Acidente")
            assertFalse("an SOS turns ghost mode off", Sessions.prefs().getBoolean("radar_ghost_mode", true))
            val shared = scenario.startedActivities().single()
            assertEquals("com.whatsapp", shared.`package`)
            // The shared text must carry the chosen category after "Motivo:".
            assertTrue(shared.getStringExtra(android.content.Intent.EXTRA_TEXT)!!.contains("Motivo: Acidente"))
            // The optional details typed in the form must reach the backend as the SOS
            // description.
            assertEquals("Av. Paulista", JSONObject(StandIns.call("GET", "api/v1/radar/sos/my-active", null, token)).getString("description"))
            compose.tap("Cancelar SOS")
            // The wait ends once no "Cancelar SOS" node remains, and the backend must then report
            // the SOS as inactive.
            compose.awaitThat { compose.onAllNodes(hasText("Cancelar SOS")).fetchSemanticsNodes().isEmpty() }
            assertFalse(JSONObject(StandIns.call("GET", "api/v1/radar/sos/my-active", null, token)).getBoolean("isActive"))
        }
    }

    @Test
    fun aReviewMakesAHotZoneWhoseCardShowsItAndTakesAnUpvote() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.tap("Radar")
            compose.tap("Avaliar Restaurante")
            // Adding partnerName makes the restaurant name unique, so single can pick out its zone
            // from the map data.
            val restaurant = "Cantina $partnerName"
            compose.type("Restaurante", restaurant)
            // Three raises and one lower on the stepper set the value the review is published
            // with.
            repeat(3) { compose.onNodeWithContentDescription("Aumentar").performClick() }
            compose.onNodeWithContentDescription("Diminuir").performClick()
            compose.tap("Cozinha enrola")
            compose.type("Comentário", "Balcão sem ninguém")
            compose.press("Publicar")
            compose.awaitThat { ShadowToast.getTextOfLatestToast() == "Avaliação registrada com sucesso!" }
            // The map data is fetched as the reviewing courier, and the new review must have
            // created a hot zone in it.
            val map = JSONObject(StandIns.call("GET", "api/v1/radar/map-data?lat=-23.567&lng=-46.693", null, token))
            val zones = map.getJSONArray("hotZones").let { all -> (0 until all.length()).map { all.getJSONObject(it) } }
            val zone = zones.single { it.getString("name") == restaurant }

            val web = webView(scenario)!!
            // Opening the zone from its own backend JSON gives the card the review count, the
            // average wait, the quick-pickup share and the comment.
            bridge(web).onHotZoneClick(zone.toString())
            compose.awaitText("1 avaliações • espera média 12 min • 0% coletas rápidas")
            compose.onNode(hasText("Balcão sem ninguém", substring = true)).assertExists()
            // The upvote count on the button must rise from 0 to 1 after the press.
            compose.press("👍 Útil (0)")
            compose.awaitText("👍 Útil (1)")
            // The zone is where the reviewer stands: the arrival prompt asks, and 'Pular' puts it away.
            compose.press("Pular")
            compose.onNode(hasText("Você está em", substring = true)).assertDoesNotExist()
            // The zone's top tags and the review card show the tag's label, not its code.
            assertEquals(2, compose.onAllNodes(hasText("Cozinha enrola")).fetchSemanticsNodes().size)
            compose.onNode(hasText("COZINHA_ENROLA", substring = true)).assertDoesNotExist()
        }
    }

    @Test
    fun theArrivalPromptAsksOnlyNearTheZoneOrWhenArrivedThereForADelivery() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openCantina(scenario)
            // Cantina lies about 4 km away and no delivery is in progress, so no arrival prompt
            // may appear.
            compose.onNode(hasText("Você está em", substring = true)).assertDoesNotExist()
            // The store name is set before the state, so the prompt that appears on arrival names
            // this zone.
            DeliveryStateMachine.updateGlobalDetails(store = "Cantina")
            DeliveryStateMachine.updateGlobalState(AppDeliveryState.ARRIVED_AT_RESTAURANT)
            compose.awaitText("Você está em Cantina?")
        }
    }

    @Test
    fun aWrongLocationReportNeedsTheRestaurantsName() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openCantina(scenario)
            compose.tap("Local errado?")
            // Clears whatever the form put into the name field. The first submission then has an
            // empty name and must be refused with the message.
            compose.replace("Nome do restaurante", "")
            compose.press("Enviar Relato")
            compose.awaitText("Informe o nome do restaurante.")
            compose.type("Nome do restaurante", "Cantina Nova")
            compose.press("Enviar Relato")
            compose.awaitThat { ShadowToast.getTextOfLatestToast() == "Obrigado! Relato enviado." }
        }
    }
}
