/*
 * Feeds offer screens from iFood and 99 through DeliveryAccessibilityService and checks the
 * analysis sent to the backend. It checks the provider, value, store and destination read from the
 * screen texts. It also checks the outputs of a verdict: the foreground notification title, the
 * local history, spoken text, and a local refusal card for blocked stores or areas. The
 * notification checks drain Robolectric's queue of started services through startedServiceTitles,
 * and the blocking checks identify each offer by its overlay signature.
 */
package com.draritro.copilot.engine

import android.app.Application
import android.speech.tts.TextToSpeech
import com.draritro.copilot.engine.lifecycle.AppDeliveryState
import com.draritro.copilot.engine.lifecycle.DeliveryStateMachine
import com.draritro.copilot.engine.service.RadarForegroundService
import com.draritro.copilot.overlay.OverlayManager
import com.draritro.copilot.engine.telemetry.LocalTelemetryManager
import com.draritro.copilot.network.SessionManager
import com.draritro.copilot.support.Engine
import com.draritro.copilot.support.Sessions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class OfferVerdictTest {
    private lateinit var token: String

    @Before
    fun setUp() {
        Engine.reset()
        Sessions.loggedIn()
        token = SessionManager.getToken()!!
        Engine.locate()
    }

    /**
     * Drains every startService intent queued so far and keeps the ones that carry EXTRA_TITLE.
     * Each call consumes the queue, so callers add the results to a list kept across retries.
     */
    private fun startedServiceTitles(): List<String> {
        val app = Sessions.app() as Application
        val titles = mutableListOf<String>()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            intent.getStringExtra(RadarForegroundService.EXTRA_TITLE)?.let { titles += it }
        }
        return titles
    }

    @After
    fun tearDown() = Engine.settle()

    @Test
    fun anIfoodOfferBecomesAVerdictOnceWithinTheDedupWindow() {
        val service = Engine.service()
        // The offer screen mixes a rating, a price, two distances and a time. The analysis has to
        // pick R$ 12,50 as the value, the text after "Coleta" as the store and the text after
        // "Entrega" as the destination.
        val offer = Engine.screen(
            // The store's rating comes before the price: a bare decimal, not the value.
            Engine.IFOOD, "Nova rota", "4,85", "R$ 12,50", "1,2 km", "3,8 km", "25 min",
            "Coleta", "Burger Place", "Entrega", "Pinheiros", "Aceitar"
        )
        Engine.show(service, offer)
        Engine.await("the analysis") { Engine.history(token).length() == 1 }

        val analysed = Engine.history(token).getJSONObject(0)
        assertEquals("IFOOD", analysed.getString("provider"))
        assertEquals("Burger Place", analysed.getString("restaurantName"))
        assertEquals("Pinheiros", analysed.getString("destination"))
        assertEquals(12.5, analysed.getDouble("value"), 0.001)
        // The score is read from the backend entry so the notification and speech checks can be
        // matched against it.
        val score = analysed.getInt("totalScore")

        val titles = mutableListOf<String>()
        // Titles from every retry are kept, because a title drained on an earlier poll would
        // otherwise be lost.
        Engine.await("the notification") { titles += startedServiceTitles(); titles.contains("Score $score/100 • Burger Place") }
        Engine.await("the local history") {
            LocalTelemetryManager.getTelemetry(Sessions.app()).recentOffers.any { it.restaurant == "Burger Place" }
        }
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // Robolectric's TextToSpeech does not initialise by itself, so the test fires onInit with
        // SUCCESS before anything can be spoken.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        Engine.idle()
        // The spoken verdict includes the same score as the notification title.
        assertTrue(shadowOf(tts).lastSpokenText.contains("Nota $score"))

        Engine.show(service, offer)
        // The same screen is shown again, and the wait gives a second analysis time to appear
        // before the single-entry check.
        Thread.sleep(1500)
        Engine.idle()
        assertEquals("the same offer again is not analysed twice", 1, Engine.history(token).length())
    }

    @Test
    fun a99OfferIsAnalysedAsComingFrom99() {
        val service = Engine.service()
        Engine.show(service, Engine.screen(
            Engine.NINETY_NINE, "Nova entrega", "4,10 km", "R$ 9,80", "Retirada", "Burger Mix", "Entrega", "Jardim Paulista", "Aceitar"
        ))
        Engine.await("the analysis") { Engine.history(token).length() == 1 }
        val analysed = Engine.history(token).getJSONObject(0)
        assertEquals("99FOOD", analysed.getString("provider"))
        // On 99 the distance "4,10 km" comes before "R$ 9,80", and only the R$ amount is taken as
        // the value.
        assertEquals("the price, not the distance before it", 9.8, analysed.getDouble("value"), 0.001)
        assertEquals("Burger Mix", analysed.getString("restaurantName"))
        // The longest known neighbourhood in the text, not the shorter "Jardim" that sorts first.
        assertEquals("Jardim Paulista", analysed.getString("destination"))

        // At the store the order's code is read, not the word after "Retirada".
        Engine.show(service, Engine.screen(Engine.NINETY_NINE, "Aguardando retirada", "Retirada Burger Mix", "Pedido 4821"))
        Engine.await("the arrival") { DeliveryStateMachine.globalState.value == AppDeliveryState.ARRIVED_AT_RESTAURANT }
        // A numeric 99 code gets a '#' added, so 4821 becomes "#4821".
        assertEquals("#4821", DeliveryStateMachine.globalOrderCode.value)
    }

    @Test
    fun anOfferFromABlockedRestaurantOrNeighbourhoodIsRefusedWithoutTheBackend() {
        // commit() writes the block list at once, so it is in place before the offer screen is
        // shown.
        Sessions.prefs().edit().putString("blocked_restaurants_str", "Burger Place").commit()
        val service = Engine.service()
        Engine.show(service, Engine.screen(
            Engine.IFOOD, "Nova rota", "R$ 12,50", "5,0 km", "Coleta", "Burger Place", "Entrega", "Pinheiros", "Aceitar"
        ))
        // The refusal card's signature is value_distance_store: R$ 12,50 and 5,0 km give
        // "12.5_5.0_Burger Place".
        Engine.await("the local refusal") { OverlayManager.isShowingSignature("12.5_5.0_Burger Place") }

        // The restaurant block is cleared so that this second refusal can only come from the
        // blocked destination.
        Sessions.prefs().edit().putString("blocked_restaurants_str", "").putString("blocked_destinations_str", "Moema").commit()
        Engine.show(service, Engine.screen(
            Engine.IFOOD, "Nova rota", "R$ 20,00", "6,0 km", "Coleta", "Pizzaria Roma", "Entrega", "Moema", "Aceitar"
        ))
        // By the same pattern, R$ 20,00 and 6,0 km give "20.0_6.0_Pizzaria Roma".
        Engine.await("the local refusal") { OverlayManager.isShowingSignature("20.0_6.0_Pizzaria Roma") }
        // Both refusals happened on the device, so the backend history stays empty.
        assertEquals("no offer reached the backend", 0, Engine.history(token).length())

        // A blocked city holds its own neighbourhoods, not São Paulo's "Jardim Europa" that merely
        // contains Santo André's short entry "Jardim".
        Sessions.prefs().edit().putString("blocked_destinations_str", "Tatuapé, Santo André").commit()
        Engine.show(service, Engine.screen(
            Engine.IFOOD, "Nova rota", "R$ 18,00", "4,0 km", "Coleta", "Pizzaria Roma", "Entrega", "Vila Assunção", "Aceitar"
        ))
        // Vila Assunção is refused because it falls under the blocked city.
        Engine.await("the local refusal") { OverlayManager.isShowingSignature("18.0_4.0_Pizzaria Roma") }
        Engine.show(service, Engine.screen(
            Engine.IFOOD, "Nova rota", "R$ 16,00", "3,0 km", "Coleta", "Pizzaria Roma", "Entrega", "Jardim Europa", "Aceitar"
        ))
        // This offer is the first to reach the backend, so the history count goes from 0 to 1.
        Engine.await("the analysis") { Engine.history(token).length() == 1 }
        assertEquals("Jardim Europa", Engine.history(token).getJSONObject(0).getString("destination"))
    }

    @Test
    fun anOfferDuringADeliveryCarriesTheCombinedRoute() {
        // This setup fakes an ongoing delivery worth 10.0 going to the store. No screen is shown
        // to build it.
        DeliveryStateMachine.updateGlobalDetails(store = "Burger Place", value = 10.0, destination = "Pinheiros", totalDistance = 4.0)
        DeliveryStateMachine.updateGlobalState(AppDeliveryState.GOING_TO_RESTAURANT)
        val service = Engine.service()
        Engine.show(service, Engine.screen(
            Engine.IFOOD, "Nova rota", "R$ 8,00", "2,0 km", "Coleta", "Burger Mix", "Entrega", "Vila Madalena", "Aceitar"
        ))
        val titles = mutableListOf<String>()
        // The combined title adds the active delivery to the new offer, 10.0 + 8.00 = R$ 18.00,
        // formatted with a dot.
        Engine.await("the combined verdict") { titles += startedServiceTitles(); titles.any { it.startsWith("🔥 COMBINADA: R$ 18.00") } }
    }
}
