package com.draritro.copilot

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.draritro.copilot.network.SessionManager
import com.draritro.copilot.support.Engine
import com.draritro.copilot.support.Sessions
import com.draritro.copilot.support.StandIns
import com.draritro.copilot.support.awaitText
import com.draritro.copilot.support.replace
import com.draritro.copilot.support.scrollTap
import com.draritro.copilot.support.tap
import com.draritro.copilot.support.type
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SettingsTabTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var token: String

    @Before
    fun setUp() {
        Engine.reset()
        Sessions.loggedIn()
        token = SessionManager.getToken()!!
    }

    @After
    fun tearDown() = Engine.settle()

    @Test
    fun blockListsAddAndRemoveEntriesAndSaveThemWhereTheEngineReads() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.tap("Ajustes")
            compose.tap("Bloqueios")
            compose.onAllNodes(hasText("Adicionar"))[0].performClick()
            assertEquals("an empty entry is not added", 3, compose.onAllNodes(hasText("Nenhum bloqueio.")).fetchSemanticsNodes().size)
            compose.type("Bairro ou cidade de entrega", "Moema")
            compose.onAllNodes(hasText("Adicionar"))[0].performClick()
            compose.type("Bairro ou cidade de entrega", "Grajaú")
            compose.onAllNodes(hasText("Adicionar"))[0].performClick()
            compose.type("Nome da loja ou restaurante", "Pizzaria Roma")
            compose.onAllNodes(hasText("Adicionar"))[2].performClick()
            compose.tap("Moema  ✕")
            compose.tap("Salvar Bloqueios")
            assertEquals("Grajaú", Sessions.prefs().getString("blocked_destinations_str", null))
            assertEquals("Grajaú", Sessions.prefs().getString("blocked_neighborhoods_str", null))
            assertEquals("Pizzaria Roma", Sessions.prefs().getString("blocked_restaurants_str", null))
        }
    }

    @Test
    fun offerRulesAreSentToTheBackend() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.tap("Ajustes")
            compose.tap("Metas")
            compose.tap("Mais Seletivo")
            compose.replace("Valor Mín. R$/km", "2,20")
            compose.scrollTap("Salvar Bloqueios")
            compose.waitUntil(15_000) { JSONObject(StandIns.call("GET", "api/v1/user/preferences", null, token)).getInt("strategy") == 3 }
            val saved = JSONObject(StandIns.call("GET", "api/v1/user/preferences", null, token))
            assertEquals(3, saved.getInt("strategy"))
            assertEquals(2.2, saved.getDouble("minimumValuePerKm"), 0.001)
        }
    }

    @Test
    fun aVehiclePresetFoundBySearchIsSavedOnTheDeviceAndTheBackend() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.tap("Ajustes")
            compose.scrollTap("Buscar outro modelo")
            compose.type("Pesquisar Modelo...", "NMAX")
            compose.tap("Yamaha NMAX 160")
            compose.scrollTap("Salvar Dados da Moto")
            compose.waitUntil(15_000) { StandIns.callOrNull("GET", "api/v1/user/vehicle", token) != null }
            assertEquals("36.0", Sessions.prefs().getString("fuel_consumption", null))
            assertEquals("Yamaha NMAX 160", JSONObject(StandIns.call("GET", "api/v1/user/vehicle", null, token)).getString("name"))
        }
    }
}
