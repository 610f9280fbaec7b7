/*
 * Checks the close-shift flow from the main screen. The test records one offer dated to the
 * current shift, opens the shift receipt and taps share. It then finds the chooser intent the app
 * started and checks that it carries a PNG served from the app's file provider. Last, it closes
 * and resets the shift and checks that the day's analysed count is back to zero.
 */
package com.draritro.copilot

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasText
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
import org.robolectric.annotation.Config

/**
 * Robolectric runs the activity and Compose on the JVM, and the Config qualifiers fix the screen
 * size the layout is measured against.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // the receipt's buttons lie below a small screen's fold
class ShiftReceiptTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * The app is fetched lazily, so it is read only after setUp has reset the engine and opened a
     * session.
     */
    private val app by lazy { Sessions.app() }

    @Before
    fun setUp() {
        // Reset comes before login so that the session and telemetry start fresh for this test.
        Engine.reset()
        Sessions.loggedIn()
    }

    @After
    fun tearDown() = Engine.settle()

    @Test
    fun theShiftReceiptIsSharedAsAnImageAndTheShiftResets() {
        // The offer carries getShiftDate(), so it counts toward the shift being closed, and the
        // closing assertion of zero follows a shift that had an offer in it.
        LocalTelemetryManager.recordOffer(app, LocalStoredOffer(
            "o-3", "Burger Place", "Pinheiros", 5.0, 12.5, 20, 86, 2, 2.5, 11.0,
            System.currentTimeMillis(), LocalTelemetryManager.getShiftDate()
        ))
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.scrollIn("RADAR ATIVO", "Fechar Turno")
            compose.tap("Fechar Turno")
            compose.awaitText("Comprovante do Turno")
            // This call is made before the share tap and its result is dropped. The call at the
            // next step then reads what follows the tap.
            scenario.startedActivities()
            // Sharing turns the receipt into an image and hands it to the system chooser.
            compose.tap("Compartilhar Comprovante")
            // The search goes through the scenario's list and then Robolectric's queue of started
            // activities. generateSequence stops at the first null, so if no ACTION_CHOOSER intent
            // is found, first() throws and the test fails.
            val chooser = (scenario.startedActivities() + generateSequence { shadowOf(app as android.app.Application).nextStartedActivity })
                .first { it.action == Intent.ACTION_CHOOSER }
            // The real share intent is wrapped inside the chooser's EXTRA_INTENT, and the non-null
            // assertion fails the test if that extra is missing.
            val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals("image/png", share.type)
            // The stream must be a content URI under the app's file provider authority, so the
            // image is granted through a provider and not shared by file path.
            assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!.toString()
                .startsWith("content://com.draritro.copilot.fileprovider/"))
            compose.tap("Encerrar e Zerar Turno")
            // Resetting the shift must clear the day's telemetry count that the recorded offer
            // fed.
            assertEquals(0, LocalTelemetryManager.getTelemetry(app).totalAnalyzedToday)
        }
    }

}
