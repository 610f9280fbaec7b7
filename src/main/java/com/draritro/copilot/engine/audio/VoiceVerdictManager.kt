/*
 * Builds a spoken Portuguese summary of an analysed offer and hands it to one shared TextToSpeech
 * engine. speakVerdict checks the two switches and composes the sentence. It then creates the
 * engine through initialize if needed, and either speaks at once or parks the text in pendingText
 * until the init callback marks the engine ready. stop drops any parked text and cuts off current
 * speech. shutdown also releases the engine and clears isReady, so the next initialize builds a
 * fresh one.
 */
package com.draritro.copilot.engine.audio

import android.content.Context
import android.speech.tts.TextToSpeech
import android.util.Log
import com.draritro.copilot.network.CoRouteAnalysisDto
import java.util.Locale

/**
 * Speaks the verdict of an offer in Portuguese with the system's TextToSpeech, as the settings in
 * delivery_helper_prefs allow: feature_voice_verdict turns it on, voice_only_good_offers keeps it
 * quiet for offers under a good score.
 */
object VoiceVerdictManager {
    private const val TAG = "VoiceVerdict"
    private const val GOOD_SCORE = 80

    private var tts: TextToSpeech? = null
    /**
     * Only the init callback sets this to true, and only shutdown sets it back to false. Until it
     * is true, speakVerdict parks its text instead of speaking.
     */
    private var isReady = false
    // A verdict that arrives while the engine is still starting is spoken once it is ready.
    private var pendingText: String? = null

    fun initialize(context: Context) {
        // While an engine exists, this returns at once. So the call that speakVerdict makes on
        // every verdict creates the engine only the first time.
        if (tts != null) return
        tts = TextToSpeech(context.applicationContext) { status ->
            if (status == TextToSpeech.SUCCESS) {
                tts?.language = Locale("pt", "BR")
                isReady = true
                // Only the last parked text is spoken: each speakVerdict made before the engine
                // was ready overwrote the one before it.
                pendingText?.let { speak(it) }
                pendingText = null
            } else {
                // On failure isReady stays false and tts stays set, so initialize does not build
                // another engine and later verdicts are only parked.
                Log.w(TAG, "TextToSpeech indisponível (status $status)")
            }
        }
    }

    fun speakVerdict(
        context: Context,
        providerName: String,
        deliveryValue: Double,
        totalDistance: Double,
        score: Int,
        estimatedWaitMinutes: Int,
        recommendation: Int,
        coRoute: CoRouteAnalysisDto?
    ) {
        val prefs = context.getSharedPreferences("delivery_helper_prefs", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("feature_voice_verdict", true)) return
        // With the filter on, a score of 79 stays silent and a score of 80 is spoken.
        if (prefs.getBoolean("voice_only_good_offers", false) && score < GOOD_SCORE) return

        val text = buildString {
            append("$providerName. ${verdictLabel(recommendation)}. Nota $score. ")
            // For example, a value of 12.5 and a distance of 4.26 give "12 reais e 50 centavos por
            // 4,3 quilômetros"; the pt-BR locale writes the decimal comma.
            append("${formatReais(deliveryValue)} por ${String.format(Locale("pt", "BR"), "%.1f", totalDistance)} quilômetros. ")
            // A wait of zero or less adds no sentence.
            if (estimatedWaitMinutes > 0) append("Espera estimada de $estimatedWaitMinutes minutos. ")
            if (coRoute != null) {
                append("${coRoute.verdictTitle}. Total combinado ${formatReais(coRoute.combinedTotalValue)}.")
            }
        }.trim()

        initialize(context)
        // A verdict that arrives before the engine is ready replaces any text already waiting,
        // rather than queueing behind it.
        if (isReady) speak(text) else pendingText = text
    }

    fun stop() {
        pendingText = null
        tts?.stop()
    }

    fun shutdown() {
        stop()
        tts?.shutdown()
        tts = null
        isReady = false
    }

    private fun speak(text: String) {
        // QUEUE_FLUSH drops whatever is still being spoken, so a newer verdict cuts off the
        // previous one. The id differs for calls made in different milliseconds.
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "verdict_${System.currentTimeMillis()}")
    }

    // The recommendation codes that FlexibleIntDeserializer reads from the backend's labels.
    private fun verdictLabel(recommendation: Int): String = when (recommendation) {
        1 -> "Corrida excelente"
        2 -> "Corrida boa"
        3 -> "Corrida aceitável"
        4 -> "Atenção"
        5 -> "Não recomendada"
        6, 7 -> "Corrida bloqueada"
        else -> "Corrida analisada"
    }

    private fun formatReais(value: Double): String {
        // toLong truncates toward zero, so 12.5 gives 12 reais. The remaining 0.5 times 100 rounds
        // to 50 centavos, and a whole value such as 30.0 reads just "30 reais".
        val reais = value.toLong()
        val cents = Math.round((value - reais) * 100)
        return if (cents > 0) "$reais reais e $cents centavos" else "$reais reais"
    }
}
