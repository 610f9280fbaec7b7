/*
 * Calls the backend through ApiClient the way the login screen does. It clears the session and
 * gets a 401, then logs in through submitAuth and checks that the next subscription call succeeds
 * with the stored token. It then checks that the delivery verdict's recommendation is read as a
 * number from 1 to 5.
 */
package com.draritro.copilot.network

import androidx.compose.runtime.mutableStateOf
import com.draritro.copilot.features.auth.submitAuth
import com.draritro.copilot.support.Sessions
import com.draritro.copilot.support.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    // Waits off the main thread: once the screen tests ran, calls made on it run on its looper.
    @Test
    fun afterALoginTheNextCallCarriesItsTokenAndLabelledCodesAreRead() = runBlocking(kotlinx.coroutines.Dispatchers.IO) {
        // A fresh account is registered for each run, so the FREE plan check below sees a new
        // user.
        StandIns.ensureRunning()
        val email = StandIns.uniqueEmail("token")
        StandIns.register(email, password = "segredo123")
        // The session is cleared after registering so the first call goes out without a token and
        // must be refused with 401.
        SessionManager.clearSession(Sessions.app())
        assertEquals(401, ApiClient.api.getSubscriptionStatus().code())

        val error = mutableStateOf<String?>(null)
        // submitAuth is given plain state holders for its form fields, and it reports a failure by
        // writing into error.
        submitAuth(
            Sessions.app(), {}, mutableStateOf(true), mutableStateOf(email), mutableStateOf("segredo123"), error,
            mutableStateOf(""), mutableStateOf(""), mutableStateOf(false), mutableStateOf(true)
        )
        // A null error means the login succeeded and the session now holds a token.
        assertEquals(null, error.value)
        val status = ApiClient.api.getSubscriptionStatus()
        assertTrue(status.isSuccessful)
        // A newly registered account is on the FREE plan.
        assertEquals("FREE", status.body()!!.planType)

        // The backend labels its recommendation ("Recommended", ...): the app reads a code.
        val verdict = ApiClient.api.analyzeDelivery(
            DeliveryAnalyzeRequest(14.0, 1.0, 4.0, 5.0, 20, "Burger Place", "Pinheiros", provider = 2)
        ).body()!!
        assertTrue(verdict.recommendation in 1..5)
    }
}
