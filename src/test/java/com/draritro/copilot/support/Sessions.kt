package com.draritro.copilot.support

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.draritro.copilot.network.AuthResponse
import com.draritro.copilot.network.SessionManager
import org.json.JSONObject
import org.robolectric.shadows.ShadowSettings

/** A courier with an account on the backend stand-in and a saved session in the app. */
object Sessions {
    fun loggedIn(fullName: String = "Piloto Teste"): String {
        StandIns.ensureRunning()
        // A fresh address each call, since the backend keeps its data across tests unless
        // restarted.
        val email = StandIns.uniqueEmail()
        // Uses this app's installation id, unlike StandIns.register, so the account belongs to
        // this device.
        val body = JSONObject(mapOf(
            "email" to email, "password" to "segredo123", "fullName" to fullName, "phone" to "",
            "installationId" to SessionManager.getInstallationId(app()), "deviceName" to "test", "acceptedTerms" to true
        ))
        val auth = JSONObject(StandIns.call("POST", "api/v1/auth/register", body.toString(), null))
        SessionManager.saveSession(
            app(),
            AuthResponse(auth.getString("accessToken"), auth.getString("refreshToken"), auth.getString("userId"), email, fullName)
        )
        // Grants drawing over other apps, which the engine's overlays need.
        ShadowSettings.setCanDrawOverlays(true)
        return email
    }

    fun app(): Context = ApplicationProvider.getApplicationContext()

    fun prefs() = app().getSharedPreferences("delivery_helper_prefs", Context.MODE_PRIVATE)
}
