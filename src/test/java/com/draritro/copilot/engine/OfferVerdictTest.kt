package com.draritro.copilot.engine

import android.app.Application
import android.speech.tts.TextToSpeech
import com.draritro.copilot.engine.service.RadarForegroundService
import com.draritro.copilot.engine.telemetry.LocalTelemetryManager
import com.draritro.copilot.network.SessionManager
import com.draritro.copilot.support.Engine
import com.draritro.copilot.support.Sessions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class OfferVerdictTest {
    private lateinit var token: String

    @Before
    fun setUp() {
        Engine.reset()
        Sessions.loggedIn()
        token = SessionManager.getToken()!!
        Engine.locate()
    }

    private fun startedServiceTitles(): List<String> {
        val app = Sessions.app() as Application
        val titles = mutableListOf<String>()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            intent.getStringExtra(RadarForegroundService.EXTRA_TITLE)?.let { titles += it }
        }
        return titles
    }

    @Test
    fun anIfoodOfferBecomesAVerdictOnceWithinTheDedupWindow() {
        val service = Engine.service()
        val offer = Engine.screen(
            Engine.IFOOD, "Nova rota", "R$ 12,50", "1,2 km", "3,8 km", "25 min",
            "Coleta", "Burger Place", "Entrega", "Pinheiros", "Aceitar"
        )
        Engine.show(service, offer)
        Engine.await("the analysis") { Engine.history(token).length() == 1 }

        val analysed = Engine.history(token).getJSONObject(0)
        assertEquals("IFOOD", analysed.getString("provider"))
        assertEquals("Burger Place", analysed.getString("restaurantName"))
        assertEquals("Pinheiros", analysed.getString("destination"))
        assertEquals(12.5, analysed.getDouble("value"), 0.001)
        val score = analysed.getInt("totalScore")

        val titles = mutableListOf<String>()
        Engine.await("the notification") { titles += startedServiceTitles(); titles.contains("Score $score/100 • Burger Place") }
        Engine.await("the local history") {
            LocalTelemetryManager.getTelemetry(Sessions.app()).recentOffers.any { it.restaurant == "Burger Place" }
        }
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        Engine.idle()
        assertTrue(shadowOf(tts).lastSpokenText.contains("Nota $score"))

        Engine.show(service, offer)
        Thread.sleep(1500)
        Engine.idle()
        assertEquals("the same offer again is not analysed twice", 1, Engine.history(token).length())
    }
}
