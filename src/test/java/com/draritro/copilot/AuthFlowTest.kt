package com.draritro.copilot

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.draritro.copilot.network.SessionManager
import com.draritro.copilot.support.Engine
import com.draritro.copilot.support.Sessions
import com.draritro.copilot.support.StandIns
import com.draritro.copilot.support.awaitThat
import com.draritro.copilot.support.awaitText
import com.draritro.copilot.support.scrollTap
import com.draritro.copilot.support.startedActivities
import com.draritro.copilot.support.tap
import com.draritro.copilot.support.type
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class AuthFlowTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        Engine.reset()
        StandIns.ensureRunning()
        ShadowSettings.setCanDrawOverlays(true)
    }

    @After
    fun tearDown() = Engine.settle()

    /**
     * Fills the sign-up form field by field. It opens the terms before ticking their acceptance
     * box, and uses scrollTap for the items lower on the screen.
     */
    private fun register(email: String) {
        compose.tap("Não tem conta? Criar conta")
        compose.type("Nome completo", "Ana Entregadora")
        compose.type("E-mail", email)
        compose.type("Senha", "segredo123")
        compose.type("Confirmar senha", "segredo123")
        compose.scrollTap("Abrir e Ler Termos de Uso & LGPD")
        compose.tap("Aceito os Termos e Condições")
        compose.scrollTap("Criar Conta & Ativar 7 Dias Grátis")
    }

    @Test
    fun registerAfterTheTermsThenAnEmailAlreadyRegisteredIsRefused() {
        // A unique address keeps this test from meeting an account left by another test or an
        // earlier run.
        val email = StandIns.uniqueEmail("ana")
        ActivityScenario.launch(MainActivity::class.java).use {
            register(email)
            compose.awaitText("Ajustes")
            assertEquals(email, SessionManager.getUserEmail(Sessions.app()))
        }
        // Clearing only the local session brings back the auth screen while the account still
        // exists at the backend, so the second sign-up with the same address gets the
        // already-registered message.
        SessionManager.clearSession(Sessions.app())
        ActivityScenario.launch(MainActivity::class.java).use {
            register(email)
            compose.awaitText("Este e-mail já está cadastrado. Tente entrar.")
        }
    }

    @Test
    fun aWrongPasswordIsRefusedAndLogOutGoesBackToTheAuthScreen() {
        val email = StandIns.uniqueEmail("bia")
        StandIns.register(email, password = "certa123")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.type("E-mail", email)
            compose.type("Senha", "errada")
            compose.tap("Entrar no Radar")
            compose.awaitText("E-mail ou senha incorretos.")
        }
        // A new launch after the refused attempt signs in with the right password, so that the
        // logout path can be checked.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.type("E-mail", email)
            compose.type("Senha", "certa123")
            compose.tap("Entrar no Radar")
            compose.awaitText("Ajustes")
            compose.tap("Ajustes")
            compose.tap("Avisos")
            // Signing out must both return to the sign-in button and clear the stored login flag,
            // and both are checked.
            compose.scrollTap("Sair da Conta (Somente Gerenciador)")
            compose.awaitText("Entrar no Radar")
            assertFalse(SessionManager.isLoggedIn(Sessions.app()))
        }
    }

    @Test
    fun aSessionRevokedByTheBackendLogsOut() {
        // loggedIn returns the email of the signed-in account, which is reused below to sign the
        // same account in with another installation id.
        val email = Sessions.loggedIn()
        Engine.locate()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.awaitText("Ajustes")
            // The same account signs in on another phone: this one's token is revoked.
            StandIns.call("POST", "api/v1/auth/login", JSONObject(mapOf(
                "email" to email, "password" to "segredo123", "installationId" to "another-phone", "deviceName" to "x"
            )).toString(), null)
            // An offer screen is fed to the service after the revocation. The wait below needs
            // both the login flag and the stored token to be gone before the sign-in screen is
            // checked.
            Engine.show(Engine.service(), Engine.screen(Engine.IFOOD, "Nova rota", "R$ 12,50", "5,0 km", "Coleta", "Burger Place", "Aceitar"))
            Engine.await("the forced logout") { !SessionManager.isLoggedIn(Sessions.app()) && SessionManager.getToken() == null }
            compose.awaitText("Entrar no Radar")
        }
    }

    @Test
    fun aRequiredUpdateIsDownloadedAndHandedToTheInstaller() {
        // The backend is restarted with a minimum version code of 5 and a latest name of 2.0. The
        // assertions then expect the prompt to offer no Ignorar option.
        StandIns.restartBackend("--min-version-code", "5", "--latest-version-name", "2.0")
        try {
            Sessions.loggedIn()
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                compose.awaitText("VERSÃO 2.0")
                compose.onNodeWithText("Ignorar por agora").assertDoesNotExist()
                compose.tap("Atualizar Automaticamente")
                // Started intents are collected on every poll into one list, so an intent seen on
                // an earlier pass still counts if a later read no longer returns it.
                val started = mutableListOf<Intent>()
                compose.awaitThat {
                    started += scenario.startedActivities()
                    // The installer hand-off is recognised as an ACTION_VIEW intent carrying the
                    // APK MIME type.
                    started.any { it.action == Intent.ACTION_VIEW && it.type == "application/vnd.android.package-archive" }
                }
                // The download must also have left a non-empty file at
                // cacheDir/updates/app-update.apk.
                val apk = java.io.File(Sessions.app().cacheDir, "updates/app-update.apk")
                org.junit.Assert.assertTrue(apk.length() > 0)
            }
        } finally {
            StandIns.restartBackend()
        }
    }

    @Test
    fun aNewerVersionIsOfferedAndCanBeLeftForLater() {
        // Only a newer version name is given here, with no minimum code, so the prompt shows both
        // the update button and the option to skip.
        StandIns.restartBackend("--latest-version-name", "9.9")
        try {
            Sessions.loggedIn()
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.awaitText("NOVA VERSÃO DISPONÍVEL!")
                compose.onNodeWithText("Atualizar Automaticamente").assertExists()
                compose.tap("Ignorar por agora")
                // Dismissing must remove every node holding the version text, and the check polls
                // until none is left.
                compose.awaitThat { compose.onAllNodes(hasText("VERSÃO 9.9")).fetchSemanticsNodes().isEmpty() }
            }
        } finally {
            StandIns.restartBackend()
        }
    }
}
