package com.draritro.copilot

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import org.junit.Assert.assertFalse
import com.draritro.copilot.engine.audio.VoiceVerdictManager
import org.robolectric.shadows.ShadowTextToSpeech
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.draritro.copilot.engine.lifecycle.AppDeliveryState
import com.draritro.copilot.engine.lifecycle.DeliveryStateMachine
import com.draritro.copilot.engine.telemetry.LocalStoredOffer
import com.draritro.copilot.engine.telemetry.LocalTelemetryManager
import com.draritro.copilot.network.SessionManager
import com.draritro.copilot.support.Engine
import com.draritro.copilot.support.Sessions
import com.draritro.copilot.support.StandIns
import com.draritro.copilot.support.awaitText
import com.draritro.copilot.support.startedActivities
import com.draritro.copilot.support.flipSwitch
import com.draritro.copilot.support.press
import com.draritro.copilot.support.replace
import com.draritro.copilot.support.scrollIn
import com.draritro.copilot.support.tap
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DashboardHistoryTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * The application is looked up lazily, on first use inside a test, after setUp has signed in.
     */
    private val app by lazy { Sessions.app() }

    @Before
    fun setUp() {
        Engine.reset()
        Sessions.loggedIn()
    }

    @After
    fun tearDown() = Engine.settle()

    @Test
    fun theHeroCardShowsWhatIsMissingAndItsButtonsOpenTheFixes() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.awaitText("Liberar Acessibilidade")
            // The result is discarded. This read only moves past intents started during launch, so
            // the any checks below look at what the taps started.
            scenario.startedActivities()
            compose.tap("Liberar Acessibilidade")
            assertTrue(scenario.startedActivities().any { it.action == Settings.ACTION_ACCESSIBILITY_SETTINGS })
            compose.tap("Liberar Bateria sem restrição")
            assertTrue(scenario.startedActivities().any { it.action == Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS })

        }
    }

    @Test
    fun theHeroCardsSwitchesTurnOffTheWaitTimerAndSilenceTheVoice() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.awaitText("Voz do veredito")
            // The hero card's switch rows stand side by side: the wait timer first, then the voice.
            compose.flipSwitch("Voz do veredito", 0)
            // The read defaults to true, so the assertion passes only if false was actually
            // written.
            assertFalse(Sessions.prefs().getBoolean("auto_wait_timer_enabled", true))
            // A verdict is spoken first so that a TextToSpeech instance exists whose stop can be
            // checked once the voice switch is flipped.
            VoiceVerdictManager.speakVerdict(app, "iFood", 12.5, 5.0, 86, 0, 1, null)
            val voice = ShadowTextToSpeech.getLastTextToSpeechInstance()
            compose.flipSwitch("Voz do veredito", 1)
            assertFalse(Sessions.prefs().getBoolean("feature_voice_verdict", true))
            assertTrue("turning the voice off stops it", shadowOf(voice).isStopped)
        }
    }

    @Test
    fun aDeliveryInProgressAndTodaysFiguresShowOnTheDashboard() {
        // The offer fields are positional. Its restaurant and neighbourhood reappear at the end of
        // this test as the line Burger Place → Pinheiros.
        LocalTelemetryManager.recordOffer(app, LocalStoredOffer(
            "o-1", "Burger Place", "Pinheiros", 5.0, 12.5, 20, 86, 2, 2.5, 11.0,
            System.currentTimeMillis(), LocalTelemetryManager.getShiftDate()
        ))
        // One completed delivery of 12.5 accounts for Ganhos reais R$ 12,50 and the count of 1
        // checked below.
        LocalTelemetryManager.recordCompletedDelivery(app, 12.5)
        // The global state is set before launch, so the dashboard opens already in the at-store
        // stage showing these details.
        DeliveryStateMachine.updateGlobalDetails(store = "Pizzaria Roma", code = "#A1B2", address = "Rua das Flores, 123", value = 18.0)
        DeliveryStateMachine.updateGlobalState(AppDeliveryState.ARRIVED_AT_RESTAURANT)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.awaitText("Na loja")
            compose.onNodeWithText("Loja: Pizzaria Roma").assertExists()
            compose.onNodeWithText("Pedido: #A1B2").assertExists()
            compose.onNodeWithText("Entrega: Rua das Flores, 123").assertExists()
            // The value 18.0 is shown in Brazilian money format as R$ 18,00.
            compose.onNodeWithText("Valor: R$ 18,00").assertExists()
            compose.scrollIn("RADAR ATIVO", "Resumo de Hoje")
            compose.onNodeWithText("Ganhos reais: R$ 12,50").assertExists()
            compose.onNodeWithText("Entregas concluídas: 1").assertExists()
            compose.scrollIn("Resumo de Hoje", "Burger Place → Pinheiros")
        }
    }

    @Test
    fun aRecentOffersNeighbourhoodIsBlockedByHandWhenItCannotBeResolved() {
        // A street address with no neighbourhood that can be found: it is not blocked as it is.
        LocalTelemetryManager.recordOffer(app, LocalStoredOffer(
            "o-2", "Estabelecimento Keeta", "Rua 7, 120", 5.0, 12.5, 20, 50, 5, 2.5, 11.0,
            System.currentTimeMillis(), LocalTelemetryManager.getShiftDate()
        ))
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.awaitText("RADAR ATIVO")
            compose.scrollIn("RADAR ATIVO", "Bloquear destino")
            compose.tap("Bloquear destino")
            compose.awaitText("Bloquear Bairro de Destino (Entrega)")
            // replace finds the empty field by its placeholder. The typed name is then expected in
            // both the destination and the neighbourhood lists.
            compose.replace("Ex: Jardim Lourdes, Pinheiros...", "Jardim Lourdes")
            compose.tap("Bloquear")
            assertEquals("Jardim Lourdes", Sessions.prefs().getString("blocked_destinations_str", null))
            assertEquals("Jardim Lourdes", Sessions.prefs().getString("blocked_neighborhoods_str", null))
        }
    }

    /** Twelve offers that the backend analysed, the first three of them poor. */
    private fun analyzed(restaurant: (Int) -> String) {
        // A signed-in session is required here, because the stored token authorises each analyse
        // call.
        val token = SessionManager.getToken()!!
        // When i is below 3, the offer pays 4.0 for the same 5 km that pays 14.0 otherwise.
        // Provider 2 and destination Moema are the same for all twelve offers.
        repeat(12) { i ->
            StandIns.call("POST", "api/v1/delivery/analyze", JSONObject(mapOf(
                "deliveryValue" to if (i < 3) 4.0 else 14.0, "pickupDistance" to 1.0, "deliveryDistance" to 4.0,
                "totalDistance" to 5.0, "estimatedMinutes" to 20, "restaurant" to restaurant(i), "destination" to "Moema", "provider" to 2
            )).toString(), token)
        }
    }

    @Test
    fun historyLoadsAllAndBlocksAnOffersPickupAndDeliveryNeighbourhoods() {
        // Only the last offer, i = 11, gets a restaurant name containing Pinheiros, and the pickup
        // dialog below is expected to prefill that neighbourhood.
        analyzed { i -> if (i == 11) "Padaria Pinheiros" else "Loja $i" }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.tap("Histórico")
            compose.awaitText("Todos (12)")
            compose.tap("Padaria Pinheiros")
            compose.tap("Bloquear Bairro de Coleta")
            compose.awaitText("Chamado: Padaria Pinheiros")
            compose.onNode(hasSetTextAction() and hasText("Pinheiros")).assertExists()
            compose.tap("Bloquear")
            assertEquals("Pinheiros", Sessions.prefs().getString("blocked_origins_str", null))

            compose.press("Bloquear Bairro de Entrega")
            compose.awaitText("Chamado: Moema")
            // The suggested Moema is replaced with a longer name, and the edited text, not the
            // suggestion, is what gets saved.
            compose.onNode(hasSetTextAction() and hasText("Moema")).performTextReplacement("Moema Pássaros")
            compose.tap("Bloquear")
            assertEquals("Moema Pássaros", Sessions.prefs().getString("blocked_destinations_str", null))

            // Once all 12 offers are loaded, the Exibindo counter line is gone.
            compose.scrollIn("Todos (12)", "Carregar Todos")
            compose.tap("Carregar Todos")
            compose.onNode(hasText("Exibindo", substring = true)).assertDoesNotExist()
        }
    }

    @Test
    fun historyFiltersPagesShowsDetailsAndBlocksARestaurant() {
        analyzed { i -> "Loja $i" }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.tap("Histórico")
            compose.awaitText("Todos (12)")
            // The list starts at 10 of 12 offers, and Carregar +10 brings in the remaining 2 and
            // removes the counter.
            compose.scrollIn("Todos (12)", "Exibindo 10 de 12 chamados")
            compose.tap("Carregar +10")
            compose.onNode(hasText("Exibindo", substring = true)).assertDoesNotExist()
            compose.scrollIn("Loja 2", "Desvantajosas")
            compose.tap("Desvantajosas")
            // Under the Desvantajosas filter only the three 4.0 offers remain, so Loja 5 must be
            // absent.
            compose.scrollIn("Desvantajosas", "Loja 0")
            compose.onNodeWithText("Loja 5").assertDoesNotExist()

            compose.tap("Loja 0")
            compose.awaitText("Bloquear Restaurante")
            compose.tap("Bloquear Restaurante")
            // The prefilled restaurant name is cleared and confirmed, and this must save nothing.
            compose.replace("Loja 0", "")
            compose.tap("Bloquear")
            assertEquals("an empty entry is not saved", "", Sessions.prefs().getString("blocked_restaurants_str", "") ?: "")
            // After the empty attempt the field shows its placeholder again, and replace uses that
            // placeholder to find it.
            compose.replace("Ex: Jardim Lourdes, Bela Vista...", "Loja 0")
            compose.tap("Bloquear")
            assertEquals("Loja 0", Sessions.prefs().getString("blocked_restaurants_str", null))
        }
    }
}
