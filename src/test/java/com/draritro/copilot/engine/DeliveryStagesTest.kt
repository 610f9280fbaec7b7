/*
 * Walks one delivery through the capture engine by feeding DeliveryAccessibilityService a sequence
 * of app screens built from visible texts. After each screen the test waits until the backend
 * history, DeliveryStateMachine, the overlays or the saved preferences show the expected stage.
 * Every test that needs a delivery first runs offerAccepted, which turns an offer screen into an
 * ACCEPTED entry. The tests also cover cancellation, rejection of an offer that times out,
 * queueing while offline, and a second offer arriving mid-delivery.
 */
package com.draritro.copilot.engine

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.draritro.copilot.engine.lifecycle.AppDeliveryState
import com.draritro.copilot.engine.lifecycle.DeliveryStateMachine
import com.draritro.copilot.engine.provider.KeetaDeliveryProvider
import com.draritro.copilot.engine.provider.ProviderScreenState
import com.draritro.copilot.engine.telemetry.LocalTelemetryManager
import com.draritro.copilot.network.SessionManager
import com.draritro.copilot.overlay.OverlayManager
import com.draritro.copilot.support.Engine
import com.draritro.copilot.support.Sessions
import com.draritro.copilot.support.StandIns
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeliveryStagesTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The token comes from the session that setUp opens, and the history lookups made with it read
     * this user's lifecycle entries.
     */
    private lateinit var token: String
    private val prefs by lazy { Sessions.prefs() }

    @Before
    fun setUp() {
        Engine.reset()
        Sessions.loggedIn()
        // The double bang makes setUp fail at once if loggedIn left no token.
        token = SessionManager.getToken()!!
        // A location is set before any screen is shown, because the offers are analysed after it.
        Engine.locate()
    }

    /**
     * Only the entry at index 0 is read, and its status changes as the stages advance. In the
     * mid-delivery test, index 0 is the newer offer and the accepted delivery sits at index 1,
     * which shows that newer entries come first.
     */
    private fun status(): String = Engine.history(token).getJSONObject(0).getString("status")

    /**
     * Drives a delivery to ACCEPTED and returns the same service, so later screens keep building
     * on its state.
     */
    private fun offerAccepted(): com.draritro.copilot.engine.capture.DeliveryAccessibilityService {
        val service = Engine.service()
        // This is an iFood offer screen with a price, two distances, "Coleta" before the store,
        // "Entrega" before the neighbourhood, and the accept button.
        Engine.show(service, Engine.screen(Engine.IFOOD, "Nova rota", "R$ 12,50", "1,2 km", "3,8 km", "Coleta", "Burger Place", "Entrega", "Pinheiros", "Aceitar"))
        // The backend entry and the local state are waited on separately, because each one settles
        // on its own.
        Engine.await("the analysis") { Engine.history(token).length() == 1 }
        Engine.await("the active offer") { DeliveryStateMachine.globalState.value == AppDeliveryState.ANALYZED }
        // A trip screen that names the analysed store is what upgrades the offer to ACCEPTED.
        Engine.show(service, Engine.screen(Engine.IFOOD, "A caminho da coleta", "Burger Place"))
        Engine.await("the accepted event") { status() == "ACCEPTED" }
        return service
    }

    @After
    fun tearDown() = Engine.settle()

    @Test
    fun aDeliverySendsItsStagesAndCreditsTheDay() {
        val service = offerAccepted()

        // The waiting-for-order screen marks the arrival at the store and starts the wait
        // stopwatch overlay.
        Engine.show(service, Engine.screen(Engine.IFOOD, "Aguardando pedido", "Pedido pronto", "Pedido #A1B2"))
        Engine.await("the arrival event") { status() == "ARRIVED_AT_RESTAURANT" }
        Engine.await("the wait stopwatch") { OverlayManager.isWaitTimerShowing() }
        // For iFood the order code keeps its leading '#' as it appeared on screen.
        assertEquals("the word after 'Pedido' is no code", "#A1B2", DeliveryStateMachine.globalOrderCode.value)

        Engine.show(service, Engine.screen(Engine.IFOOD, "A caminho da entrega", "Rua das Flores, 123 - apto 4", "Pinheiros"))
        // The street line "Rua das Flores, 123 - apto 4" shows up below as exactly "Rua das
        // Flores, 123", which means the part after " - " is cut from the card text.
        Engine.await("the pickup event") { status() == "PICKED_UP" }
        compose.onNodeWithText("Rua das Flores, 123").assertExists()
        // The delivery screen goes on sending events: the rating bar stays for the courier's tap.
        Engine.show(service, Engine.screen(Engine.IFOOD, "A caminho da entrega", "Rua das Flores, 123 - apto 4", "Pinheiros"))
        // Tapping a tag on the kitchen rating bar must send a review that the next step finds with
        // the tag COZINHA_RAPIDA.
        compose.onNodeWithText("🚀 Rápida").performClick()
        Engine.await("the kitchen review") {
            // The wait passes only once exactly one recent review exists and its first tag
            // matches.
            JSONObject(StandIns.call("GET", "api/v1/radar/restaurants/reviews-by-name?name=Restaurante", null, token))
                .getJSONArray("recentReviews").let { it.length() == 1 && it.getJSONObject(0).getJSONArray("tags").getString(0) == "COZINHA_RAPIDA" }
        }

        Engine.show(service, Engine.screen(Engine.IFOOD, "Pedido entregue", "Você finalizou a rota"))
        Engine.await("the delivered event") { status() == "DELIVERED" }
        // The day's earnings are stored as a two-decimal string, so R$ 12,50 becomes "12.50", and
        // one delivery is counted.
        assertEquals("12.50", prefs.getString("daily_goal_earned", null))
        assertEquals(1, prefs.getInt("daily_completed_deliveries", 0))
        // The finished screen goes on, now with another amount: the delivery is not credited again.
        Engine.show(service, Engine.screen(Engine.IFOOD, "Pedido entregue", "Você recebeu", "R$ 12,00"))
        assertEquals("12.50", prefs.getString("daily_goal_earned", null))
        assertEquals(1, prefs.getInt("daily_completed_deliveries", 0))
    }

    @Test
    fun anOfferDuringADeliveryLeavesItsStagesToTheDelivery() {
        val service = offerAccepted()
        // The trip screen is shown again so the state machine moves on from ACCEPTED to
        // GOING_TO_RESTAURANT.
        Engine.show(service, Engine.screen(Engine.IFOOD, "A caminho da coleta", "Burger Place"))
        Engine.await("the trip to the store") { DeliveryStateMachine.globalState.value == AppDeliveryState.GOING_TO_RESTAURANT }

        // This second offer has a single distance and comes while the first delivery is under way.
        Engine.show(service, Engine.screen(Engine.IFOOD, "Nova rota", "R$ 9,00", "2,0 km", "Coleta", "Pizzaria Roma", "Entrega", "Moema", "Aceitar"))
        // The wait uses local telemetry rather than backend history, since the test only needs the
        // verdict to be recorded.
        Engine.await("the second verdict") {
            LocalTelemetryManager.getTelemetry(Sessions.app()).recentOffers.any { it.restaurant == "Pizzaria Roma" }
        }
        Engine.show(service, Engine.screen(Engine.IFOOD, "Aguardando pedido", "Pedido #A1B2"))
        // The arrival goes to the accepted delivery at index 1, while the new offer at index 0
        // stays ANALYZED.
        Engine.await("the arrival of the delivery") { Engine.history(token).getJSONObject(1).getString("status") == "ARRIVED_AT_RESTAURANT" }
        assertEquals("ANALYZED", Engine.history(token).getJSONObject(0).getString("status"))
    }

    @Test
    fun aKeetaStoreInAMallIsStillOnTheWayToTheStore() {
        // "Shopping" holds the letters of "pin", but no code is asked for.
        assertEquals(ProviderScreenState.GOING_TO_RESTAURANT, KeetaDeliveryProvider().detectScreenState(listOf("Cheguei na loja", "Shopping Eldorado")))
    }

    @Test
    fun aCancelClearsTheActiveDelivery() {
        val service = offerAccepted()
        // Accepting an offer stores its value as the active delivery.
        assertTrue(prefs.getFloat("active_delivery_value", 0f) > 0f)

        Engine.show(service, Engine.screen(Engine.IFOOD, "Pedido cancelado pelo cliente"))
        Engine.await("the cancelled event") { status() == "CANCELLED" }
        // The default of -1f means a missing key fails this check, so a pass shows the value was
        // written back as zero.
        assertEquals(0f, prefs.getFloat("active_delivery_value", -1f))
        assertEquals(AppDeliveryState.IDLE, DeliveryStateMachine.globalState.value)
    }

    @Test
    fun theMeasuredWaitWaitsInTheOfflineQueueUntilThereIsNetwork() {
        val service = offerAccepted()
        Engine.show(service, Engine.screen(Engine.IFOOD, "Aguardando pedido", "Pedido #A1B2"))
        Engine.await("the arrival event") { status() == "ARRIVED_AT_RESTAURANT" }

        // With the network cut, the pickup that follows a measured wait has to be kept in the
        // offline queue preference.
        Engine.online(false)
        Engine.show(service, Engine.screen(Engine.IFOOD, "A caminho da entrega", "Pinheiros"))
        Engine.await("the queued pickup") {
            // The queued JSON holds the waited seconds, which are measured from the arrival screen
            // shown before.
            prefs.getString("offline_pending_lifecycle_events_json", "[]")!!.contains("waitingSeconds")
        }
        // A short pause lets the write of the queue settle before the PICKED_UP status is checked
        // in it.
        Thread.sleep(500)
        assertTrue(prefs.getString("offline_pending_lifecycle_events_json", "")!!.contains("PICKED_UP"))

        Engine.online(true)
        // Once the network is back, the queue has to empty down to the literal "[]".
        Engine.await("the queue to drain") { prefs.getString("offline_pending_lifecycle_events_json", "") == "[]" }
    }

    @Test
    fun anOfferLeftUnansweredIsRejected() {
        // No delivery was accepted here, so the ANALYZED offer is the one that gets rejected.
        val service = Engine.service()
        Engine.show(service, Engine.screen(Engine.IFOOD, "Nova rota", "R$ 12,50", "5,0 km", "Coleta", "Burger Place", "Aceitar"))
        Engine.await("the analysis") { Engine.history(token).length() == 1 }
        Engine.await("the active offer") { DeliveryStateMachine.globalState.value == AppDeliveryState.ANALYZED }
        // The offer was seen more than 15 s ago.
        DeliveryStateMachine::class.java.getDeclaredField("lastOfferSeenTime").apply { isAccessible = true }
            .setLong(service.stateMachine, System.currentTimeMillis() - 20_000)
        // The searching screen, shown after the offer has gone stale, is what records REJECTED.
        Engine.show(service, Engine.screen(Engine.IFOOD, "Procurando pedidos"))
        Engine.await("the rejected event") { status() == "REJECTED" }
    }
}
