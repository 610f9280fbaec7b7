/*
 * Stores the radar hero card's arguments as fields so the card can be re-run later as a (Composer,
 * Int) restart lambda, with invoke replaying them into dashboardScreenBody. The changed, changed1
 * and defaults bitmasks captured at the original call are passed through unchanged on every
 * replay. Only the Int supplied at restart time is new, and it is sent to changed2.
 */
package com.draritro.copilot.features.dashboard

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import com.draritro.copilot.engine.lifecycle.AppDeliveryState

/**
 * Restart content of the radar hero card. Holds the card's arguments and hands them, together with
 * the composer, to [dashboardScreenBody].
 */
internal class DashboardScreenContentLambda(
    private val modifier: Modifier,
    private val radarPaused: Boolean,
    private val allReady: Boolean,
    private val accessibilityEnabled: Boolean,
    private val overlayGranted: Boolean,
    private val autoWaitTimerEnabled: Boolean,
    private val voiceEnabled: Boolean,
    private val gpsGranted: Boolean,
    private val batteryOptimized: Boolean,
    private val liveState: AppDeliveryState,
    private val store: String?,
    private val code: String?,
    private val address: String?,
    private val value: Double?,
    private val onOverlay: () -> Unit,
    private val onAutoWait: (Boolean) -> Unit,
    private val onVoice: () -> Unit,
    private val onAccessibility: () -> Unit,
    private val onLocation: () -> Unit,
    private val onBattery: () -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val defaults: Int,
) : (Composer, Int) -> Unit {
    /**
     * The invoke parameter changed shadows the field of the same name. The stored masks are
     * therefore read through this@DashboardScreenContentLambda, and the fresh restart value is
     * passed as changed2. An unqualified changed here would send the restart value into both the
     * changed and changed2 slots.
     */
    override fun invoke(composer: Composer, changed: Int) = dashboardScreenBody(
        modifier = modifier,
        radarPaused = radarPaused,
        allReady = allReady,
        accessibilityEnabled = accessibilityEnabled,
        overlayGranted = overlayGranted,
        autoWaitTimerEnabled = autoWaitTimerEnabled,
        voiceEnabled = voiceEnabled,
        gpsGranted = gpsGranted,
        batteryOptimized = batteryOptimized,
        liveState = liveState,
        store = store,
        code = code,
        address = address,
        value = value,
        onOverlay = onOverlay,
        onAutoWait = onAutoWait,
        onVoice = onVoice,
        onAccessibility = onAccessibility,
        onLocation = onLocation,
        onBattery = onBattery,
        changed = this@DashboardScreenContentLambda.changed,
        changed1 = this@DashboardScreenContentLambda.changed1,
        defaults = this@DashboardScreenContentLambda.defaults,
        composer = composer,
        changed2 = changed,
    )
}
