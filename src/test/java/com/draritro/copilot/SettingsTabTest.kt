/*
 * Drives the settings tab ("Ajustes") and its "Bloqueios", "Metas" and "Avisos" sections. Each
 * choice is checked where it ends up: the app's preferences, the backend's user preferences and
 * vehicle, started system intents, toasts or the colour drawn on screen. Tests run on a 411 by 891
 * dp screen, except the bug report test, which picks a smaller one. Each test resets the engine,
 * logs in and keeps the session token for backend reads, then launches MainActivity and works
 * through Compose actions. Where a save reaches the backend asynchronously, the test waits for it.
 */
package com.draritro.copilot

import android.provider.Settings
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.surfaceColorAtElevation
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.unit.dp
import androidx.test.espresso.Espresso
import com.draritro.copilot.core.theme.AppThemeMode
import com.draritro.copilot.engine.service.RadarForegroundService
import com.draritro.copilot.support.startedActivities
import kotlin.math.abs
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.draritro.copilot.network.SessionManager
import com.draritro.copilot.support.Engine
import com.draritro.copilot.support.Sessions
import com.draritro.copilot.support.StandIns
import com.draritro.copilot.support.awaitThat
import com.draritro.copilot.support.awaitText
import com.draritro.copilot.support.flipSwitch
import com.draritro.copilot.support.press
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
    /**
     * Read right after login and used to query the backend as the logged-in user.
     */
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
            // Each of the three lists shows "Nenhum bloqueio." while empty. Clicking the first
            // list's button with a blank field must leave all three empty, so the count stays at
            // 3.
            compose.onAllNodes(hasText("Adicionar"))[0].performClick()
            assertEquals("an empty entry is not added", 3, compose.onAllNodes(hasText("Nenhum bloqueio.")).fetchSemanticsNodes().size)
            compose.type("Bairro ou cidade de entrega", "Moema")
            compose.onAllNodes(hasText("Adicionar"))[0].performClick()
            compose.type("Bairro ou cidade de entrega", "Grajaú")
            compose.onAllNodes(hasText("Adicionar"))[0].performClick()
            compose.type("Nome da loja ou restaurante", "Pizzaria Roma")
            // Index 2 is the restaurant list's button, while index 0 belongs to the list fed by
            // the destination field.
            compose.onAllNodes(hasText("Adicionar"))[2].performClick()
            // The chip text is the entry, two spaces and a cross. Tapping it removes Moema, which
            // leaves only Grajaú.
            compose.tap("Moema  ✕")
            compose.tap("Salvar Bloqueios")
            // The destination list is saved under two keys that hold the same text, and only the
            // entries not removed are kept.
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
            // The save reaches the backend after the tap returns, so this polls until the chosen
            // profile shows as strategy 3.
            compose.awaitThat { JSONObject(StandIns.call("GET", "api/v1/user/preferences", null, token)).getInt("strategy") == 3 }
            val saved = JSONObject(StandIns.call("GET", "api/v1/user/preferences", null, token))
            assertEquals(3, saved.getInt("strategy"))
            // The value typed as "2,20" with a comma must arrive as 2.2.
            assertEquals(2.2, saved.getDouble("minimumValuePerKm"), 0.001)
        }
    }

    @Test
    fun aVehiclePresetFromTheListOrACategoryAndEditedCostsGiveTheCostPerKm() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.tap("Ajustes")
            compose.tap("Toque para abrir a lista e aplicar consumo médio")
            compose.tap("Honda CG 160 (Street)")
            compose.awaitText("R$ 0.255") // 5.89 / 38 km/l + 0.06 + 0.04
            compose.replace("Óleo e Relação (R$/km)", "0.10")
            // Only the oil cost changed, from 0.06 to 0.10, so the total becomes 0.155 + 0.10 +
            // 0.04 = 0.295.
            compose.awaitText("R$ 0.295")
            compose.scrollTap("Buscar outro modelo")
            // Picking the "Trail" category narrows the list, so a model outside that category must
            // not be shown.
            compose.tap("Trail")
            compose.onNodeWithText("Honda Biz 125").assertDoesNotExist()
            compose.tap("Honda NXR 160 Bros")
            compose.awaitText("R$ 0.293") // 5.89 / 34 km/l + 0.07 + 0.05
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
            // Polls until the backend returns a vehicle, because the save finishes after the tap
            // returns.
            compose.awaitThat { StandIns.callOrNull("GET", "api/v1/user/vehicle", token) != null }
            // The consumption is stored as text, here the chosen model's 36 km/l.
            assertEquals("36.0", Sessions.prefs().getString("fuel_consumption", null))
            assertEquals("Yamaha NMAX 160", JSONObject(StandIns.call("GET", "api/v1/user/vehicle", null, token)).getString("name"))
        }
    }

    @Test
    fun theAvisosTabSavesTheMonitoredAppsAlertsAndTheCardsLookAndTime() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.tap("Ajustes")
            compose.tap("Avisos")
            compose.flipSwitch("Entregador Keeta")
            // Each switch starts on, so reading with a default of true proves a false was written.
            assertFalse(Sessions.prefs().getBoolean("module_keeta_enabled", true))
            compose.flipSwitch("iFood Entregas")
            assertFalse(Sessions.prefs().getBoolean("module_ifood_enabled", true))
            // The three alert switches stand side by side in their card: verdict, only good, kitchen.
            compose.flipSwitch("Falar só as ofertas boas", 1)
            assertTrue(Sessions.prefs().getBoolean("voice_only_good_offers", false))
            compose.scrollTap("Card com Detalhes")
            // The style is kept as a number, 4 for the detailed card, and the duration is kept as
            // whole seconds.
            assertEquals(4, Sessions.prefs().getInt("overlay_style", 0))
            compose.scrollTap("40s")
            assertEquals(40, Sessions.prefs().getInt("overlay_duration_seconds", 0))
        }
    }

    /**
     * Native graphics mode makes Robolectric draw real pixels, which the colour checks read.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theSavedThemeDrawsTheAppAndAnotherChosenOneAppliesAtOnce() {
        // Draws the whole window into a bitmap and returns the pixel 2 px inside the top-left
        // corner of the "Histórico" tab, which sits on the navigation bar.
        fun ActivityScenario<MainActivity>.navigationBarColour(): Int {
            val tab = compose.onNodeWithText("Histórico").fetchSemanticsNode().boundsInWindow
            var pixel = 0
            onActivity {
                val root = it.window.decorView
                val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(screen))
                pixel = screen.getPixel(tab.left.toInt() + 2, tab.top.toInt() + 2)
            }
            return pixel
        }
        // The expected bar colour comes from a dark scheme built from the mode's primary and
        // surface, with the surface tinted for an elevation of 8 dp.
        fun barOf(mode: AppThemeMode) = darkColorScheme(primary = mode.primary, surface = mode.surface).surfaceColorAtElevation(8.dp).toArgb()
        // Compares red, green and blue separately, shifting by 16, 8 and 0 bits and masking to one
        // byte. Each channel may differ by at most 3, so 0x80 against 0x83 passes and 0x80 against
        // 0x84 fails.
        fun assertNear(expected: Int, actual: Int) = listOf(16, 8, 0).forEach {
            assertTrue("#%06x vs #%06x".format(expected and 0xFFFFFF, actual and 0xFFFFFF), abs((expected shr it and 255) - (actual shr it and 255)) <= 3)
        }
        // Saved with commit before launch, so the very first frame already uses this theme.
        Sessions.prefs().edit().putInt("app_theme_id", AppThemeMode.MAGMA_EMBER.id).commit()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            assertNear(barOf(AppThemeMode.MAGMA_EMBER), scenario.navigationBarColour())
            compose.tap("Ajustes")
            compose.tap("Avisos")
            compose.scrollTap("Electric Cobalt")
            assertEquals(AppThemeMode.ELECTRIC_COBALT.id, Sessions.prefs().getInt("app_theme_id", 0))
            // Waiting for idle lets the new theme recompose before the bar is sampled again.
            compose.waitForIdle()
            assertNear(barOf(AppThemeMode.ELECTRIC_COBALT), scenario.navigationBarColour())
        }
    }

    @Test
    // On the tall screen Robolectric keeps laying out these dialogs without end.
    @Config(qualifiers = "w320dp-h470dp")
    fun aBugReportNeedsADescriptionAndAWrongLocationIsReported() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.tap("Ajustes")
            compose.tap("Avisos")
            // Sending with an empty description must be refused with a message, and only then is a
            // filled one sent and accepted.
            compose.scrollTap("Reportar Erro")
            compose.press("Enviar Relato")
            compose.awaitText("Descreva o problema antes de enviar.")
            compose.type("Descreva o problema", "O card some antes de 8 s")
            compose.press("Enviar Relato")
            compose.awaitThat { ShadowToast.getTextOfLatestToast()?.startsWith("Problema reportado com sucesso") == true }

            // Here the wrong-location report needs only the restaurant name.
            compose.scrollTap("Local Errado")
            compose.type("Nome do restaurante", "Pizzaria Roma")
            compose.press("Enviar Relato")
            compose.awaitThat { ShadowToast.getTextOfLatestToast() == "Obrigado! Relato enviado." }
        }
    }

    @Test
    fun thePermissionLinksTheAccountCardAndClosingTheApp() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.tap("Ajustes")
            compose.tap("Avisos")
            // Called with its result unused, so the later call returns only the two settings
            // screens opened by the buttons.
            scenario.startedActivities()
            compose.scrollTap("Abrir Acessibilidade")
            compose.scrollTap("Permitir Sobreposição")
            // The actions are compared as sets, so the order in which the screens started does not
            // matter.
            assertEquals(
                setOf(Settings.ACTION_ACCESSIBILITY_SETTINGS, Settings.ACTION_MANAGE_OVERLAY_PERMISSION),
                scenario.startedActivities().map { it.action }.toSet()
            )
            compose.scrollTap("Fechar o App Completamente")
            // "Sair" confirms the close, and the closed flag may then take up to 5 seconds to be
            // set.
            compose.tap("Sair")
            compose.awaitThat(5_000) { RadarForegroundService.isAppClosed(Sessions.app()) }
        }
    }

    @Test
    fun theAccountCardOpensTheAccountModalAndLogsOut() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.tap("Ajustes")
            compose.tap("Avisos")
            compose.scrollTap("Gestor de Contas e Licença Premium")
            compose.awaitText("SEM PLANO")
            // Back dismisses the account modal, so the logout button beneath it can be reached.
            Espresso.pressBack()
            compose.scrollTap("Sair da Conta (Somente Gerenciador)")
            // Logging out must return to the login screen and clear the logged-in state.
            compose.awaitText("Entrar no Radar")
            assertFalse(SessionManager.isLoggedIn(Sessions.app()))
        }
    }
}
