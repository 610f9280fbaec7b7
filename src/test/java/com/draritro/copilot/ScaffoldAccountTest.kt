/*
 * Checks the parts of the screen around the tabs: the plan badge in the header, the ONLINE/EM
 * PAUSA chip, the close cross and the PIX purchase in the account modal. Each test resets the
 * engine, logs in, launches MainActivity and drives it through Compose actions. Outcomes are read
 * from preferences, from RadarForegroundService state or from the latest toast.
 */
package com.draritro.copilot

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.draritro.copilot.engine.service.RadarForegroundService
import com.draritro.copilot.support.Engine
import com.draritro.copilot.support.Sessions
import com.draritro.copilot.support.awaitThat
import com.draritro.copilot.support.awaitText
import com.draritro.copilot.support.scrollTapIn
import com.draritro.copilot.support.tap
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScaffoldAccountTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        Engine.reset()
        Sessions.loggedIn()
    }

    @After
    fun tearDown() = Engine.settle()

    @Test
    fun theUnpaidPlanBadgeOpensTheAccountModal() {
        // A session without name or email, and an empty saved email: the header shows "P".
        Sessions.app().getSharedPreferences("delivery_copilot_session", android.content.Context.MODE_PRIVATE).edit()
            .putString("user_email", "").putString("user_full_name", "").commit()
        Sessions.prefs().edit().putString("user_email", "").commit()
        ActivityScenario.launch(MainActivity::class.java).use {
            // Without a paid plan the header badge reads "PLANO EXPIRADO", and tapping it must
            // open the modal that shows "SEM PLANO".
            compose.awaitText("PLANO EXPIRADO")
            compose.tap("PLANO EXPIRADO")
            compose.awaitText("SEM PLANO")
        }
    }

    @Test
    fun theChipPausesAndResumesTheRadar() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // The chip's label follows the paused state. One tap stores radar_is_paused and shows
            // "EM PAUSA", and a second tap must clear it, as the service then reports.
            compose.tap("ONLINE")
            compose.awaitText("EM PAUSA")
            assertTrue(Sessions.prefs().getBoolean("radar_is_paused", false))
            compose.tap("EM PAUSA")
            compose.awaitText("ONLINE")
            assertFalse(RadarForegroundService.isPaused(Sessions.app()))
        }
    }

    @Test
    fun theCrossClosesTheWholeAppAfterItsConfirmation() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithContentDescription("Sair").performClick()
            // Closing runs only after the confirmation, and the closed flag may take up to 5
            // seconds to be set.
            compose.tap("Confirmar")
            compose.awaitThat(5_000) { RadarForegroundService.isAppClosed(Sessions.app()) }
        }
    }

    @Test
    fun aPixOrderShowsItsQrAndCode() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.tap("PLANO EXPIRADO")
            compose.scrollTapIn("SEM PLANO", hasText("Semanal"))
            compose.scrollTapIn("Semanal", hasText("ATIVAR PRO SEMANAL"))
            compose.awaitText("Código PIX Copia e Cola:")
            // The copy-and-paste code must appear on screen as text containing "000201", and the
            // QR image must carry its content description.
            compose.onNode(hasText("000201", substring = true)).assertExists()
            compose.onNode(hasContentDescription("QR Code PIX")).assertExists()
            compose.tap("Já Paguei / Verificar")
            // With no payment made, verifying must end in the toast saying the payment is not
            // confirmed yet.
            compose.awaitThat { ShadowToast.getTextOfLatestToast()?.startsWith("Pagamento ainda não confirmado") == true }
        }
    }
}
