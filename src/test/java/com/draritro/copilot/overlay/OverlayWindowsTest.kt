/*
 * Renders the overlay windows directly through OverlayManager and checks their text through the
 * Compose test rule. It covers the verdict card in each saved style and its timed or tapped close,
 * the wait stopwatch and the seconds it reports, the destination card's compact mode and the
 * kitchen rating bar's callback. It also checks OverlayService, which decodes a verdict sent as
 * Gson JSON and hides it when asked. Each shown verdict is tracked by a signature string that the
 * tests query.
 */
package com.draritro.copilot.overlay

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.draritro.copilot.network.DeliveryAnalyzeResponse
import com.draritro.copilot.network.DestinationDetailsDto
import com.draritro.copilot.network.FinancialDetailsDto
import com.draritro.copilot.network.RestaurantDetailsDto
import com.draritro.copilot.support.Engine
import com.draritro.copilot.support.Sessions
import com.google.gson.Gson
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class OverlayWindowsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app by lazy { Sessions.app() }

    /**
     * This fixed verdict feeds every card: 12.5 over 5.0 km gives the 2.5 per km shown as "R$
     * 2,50/km", and 82 is the score.
     */
    private val verdict = DeliveryAnalyzeResponse(
        offerId = "offer-1", recommendation = 2, score = 82,
        financial = FinancialDetailsDto(12.5, 5.0, 2.5, 37.5, 0.29, 1.45, 11.05, 1.42),
        restaurant = RestaurantDetailsDto("Burger Place", 0, 82, 7, null),
        destination = DestinationDetailsDto("Pinheiros", 0, 82, 50, null),
        messages = listOf("Corrida dentro das suas regras."),
        analyzedAt = "2026-12-16T10:00:00Z"
    )

    @Before
    fun setUp() {
        Engine.reset()
        // Overlays need the draw-over-apps permission, which is granted here through Robolectric's
        // settings shadow.
        ShadowSettings.setCanDrawOverlays(true)
    }

    @After
    fun tearDown() = Engine.settle()

    @Test
    fun theVerdictCardFollowsTheSavedStyleAndClosesOnTimeOrOnATap() {
        // Each style shows different text from the same verdict. Amounts use a decimal comma, and
        // style 4 shows the store wait in minutes.
        val expected = mapOf(1 to "82/100 • R$ 2,50/km • R$ 12,50", 2 to "R$ 2,50/km", 3 to "R$ 12,50", 4 to "Espera na loja: ~7 min")
        for ((style, text) in expected) {
            // A 5 s duration is saved, and the check after 6 s proves the card closed on its own.
            Sessions.prefs().edit().putInt("overlay_style", style).putInt("overlay_duration_seconds", 5).commit()
            OverlayManager.show(app, verdict, "offer-$style")
            compose.onNodeWithText(text).assertExists()
            // Idling the main looper past the duration runs the delayed close.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
            assertFalse("closes after overlay_duration_seconds", OverlayManager.isShowingSignature("offer-$style"))
        }
        OverlayManager.show(app, verdict, "tap")
        compose.onNodeWithText("✕").performClick()
        assertFalse(OverlayManager.isShowingSignature("tap"))
    }

    @Test
    fun theStopwatchCountsAndItsEndReportsTheSecondsWaited() {
        var waited = -1L
        OverlayManager.showWaitTimer(app, "Burger Place", startTimestamp = System.currentTimeMillis() - 65_000, deliveryCode = "#A1B2", onFinishedCallback = { waited = it })
        compose.onNodeWithText("Pedido #A1B2").assertExists()
        // The stopwatch text is "⏱ m:ss", parsed to seconds, so "⏱ 1:05" gives 65.
        fun shown(): Long = compose.onNode(hasText("⏱ ", substring = true)).fetchSemanticsNode()
            .config[SemanticsProperties.Text].first().text.removePrefix("⏱ ").split(":").let { it[0].toLong() * 60 + it[1].toLong() }
        val first = shown()
        // The stopwatch counts from the given start time, 65 s before now, and not from when it is
        // shown.
        assertTrue(first >= 65)
        // The real sleep moves the wall clock the timer reads, and the looper idle lets the text
        // recompose.
        Thread.sleep(2100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue("the stopwatch counts", shown() >= first + 2)
        compose.onNodeWithText("Encerrar espera").performClick()
        // Ending the wait passes the elapsed seconds to the callback and closes the stopwatch.
        assertTrue(waited >= first + 2)
        assertFalse(OverlayManager.isWaitTimerShowing())
        // The next store's stopwatch has no code yet, and does not show the last one.
        OverlayManager.showWaitTimer(app, "Pizzaria Roma")
        compose.onNodeWithText("Pizzaria Roma", substring = true).assertExists()
        compose.onNodeWithText("Pedido #A1B2").assertDoesNotExist()
    }

    @Test
    fun theDestinationCardTogglesCompact() {
        OverlayManager.showDestinationHUD(app, "Rua das Flores", "123", "apto 4", "Pinheiros")
        compose.onNodeWithText("📍 ENTREGAR EM").assertExists()
        compose.onNodeWithText("apto 4").assertExists()
        compose.onNodeWithText("Compactar").performClick()
        // Compact mode joins street and number into a single line and drops the complement.
        compose.onNodeWithText("📍 Rua das Flores, 123").assertExists()
        compose.onNodeWithText("apto 4").assertDoesNotExist()
    }

    @Test
    fun theRatingBarHandsItsTagToItsCallback() {
        var rated: Pair<Int, String>? = null
        OverlayManager.showKitchenRatingBar(app, "Burger Place") { rating, tag -> rated = rating to tag }
        compose.onNodeWithText("🐢 Enrolou").performClick()
        // The slow-kitchen tag maps to rating 1 with the code COZINHA_ENROLA.
        assertEquals(1 to "COZINHA_ENROLA", rated)
    }

    @Test
    fun overlayServiceShowsAVerdictSentAsJsonAndHidesIt() {
        // Style 3 is saved before the service reads it.
        Sessions.prefs().edit().putInt("overlay_style", 3).commit()
        val show = Intent(app, OverlayService::class.java).setAction(OverlayService.ACTION_SHOW_OFFER)
            .putExtra(OverlayService.EXTRA_ANALYSIS_JSON, Gson().toJson(verdict))
        // The service is created and started with the show intent, which decodes the JSON back
        // into a verdict.
        val controller = Robolectric.buildService(OverlayService::class.java, show).create().startCommand(0, 1)
        compose.onNodeWithText("Burger Place → Pinheiros").assertExists()
        // A verdict that arrives through the service uses its offerId as the signature.
        assertTrue(OverlayManager.isShowingSignature("offer-1"))

        // The hide command goes to the same service instance with start id 2.
        controller.withIntent(Intent(app, OverlayService::class.java).setAction(OverlayService.ACTION_HIDE)).startCommand(0, 2)
        assertFalse(OverlayManager.isShowingSignature("offer-1"))
    }
}
