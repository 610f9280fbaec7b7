/*
 * Checks which screen MainActivity opens first. With no session it shows the login screen. With a
 * session it shows the main scaffold with all five bottom tabs by their Portuguese labels.
 */
package com.draritro.copilot

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.test.core.app.ActivityScenario
import com.draritro.copilot.support.Sessions
import com.draritro.copilot.support.StandIns
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSettings

/**
 * There is no Before method, so each test sets up its own state before launching the activity.
 */
@RunWith(RobolectricTestRunner::class)
class StartScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The After step runs for both tests, and it runs even when an assertion has failed.
     */
    @After
    fun tearDown() = com.draritro.copilot.support.Engine.settle()

    @Test
    fun loggedOutShowsTheAuthScreen() {
        // The reset drops any session left behind by earlier tests, so the launch sees a
        // logged-out user.
        com.draritro.copilot.support.Engine.reset()
        StandIns.ensureRunning()
        // The overlay permission is granted through Robolectric's settings shadow before launch.
        ShadowSettings.setCanDrawOverlays(true)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Entrar no Radar").assertIsDisplayed()
        }
    }

    @Test
    fun aSessionShowsTheScaffoldWithItsFiveTabs() {
        // This test calls no Engine.reset and depends on Sessions.loggedIn alone for its state.
        Sessions.loggedIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            // assertExists only needs each label in the semantics tree, not fully on screen.
            listOf("Início", "Finanças", "Radar", "Histórico", "Ajustes").forEach {
                compose.onNodeWithText(it).assertExists()
            }
        }
    }
}
