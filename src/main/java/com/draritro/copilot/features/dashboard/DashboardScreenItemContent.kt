/*
 * Renders one lazy-list entry holding the radar hero card followed by a spacer. Each display field
 * is resolved by preferring live state over the value saved in the preferences. Those fields,
 * together with the current permission and toggle flags, are passed to UnifiedRadarHeroCard. The
 * card's callbacks are wired to system settings screens, the location permission launcher and two
 * preference-backed toggles. Because the State values are read inside invoke, which runs during
 * composition, a change to any of them recomposes this item.
 */
package com.draritro.copilot.features.dashboard

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.widget.Toast

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.draritro.copilot.engine.audio.VoiceVerdictManager
import com.draritro.copilot.engine.capture.AccessibilityHelper
import com.draritro.copilot.engine.lifecycle.AppDeliveryState

/**
 * List item showing the radar hero card. While no live delivery data is present, the store, code,
 * address and value fall back to the ones saved in the preferences.
 */
internal class DashboardScreenItemContent(
    private val isAllReady: Boolean,
    private val prefs: SharedPreferences,
    private val isRadarPaused: MutableState<Boolean>,
    private val isAccessibilityEnabled: MutableState<Boolean>,
    private val isOverlayGranted: MutableState<Boolean>,
    private val isAutoWaitTimerEnabled: MutableState<Boolean>,
    private val isVoiceEnabled: MutableState<Boolean>,
    private val isGpsGranted: MutableState<Boolean>,
    private val isBatteryOptimized: MutableState<Boolean>,
    private val liveState: State<AppDeliveryState>,
    private val liveStore: State<String?>,
    private val liveCode: State<String?>,
    private val liveAddress: State<String?>,
    private val liveValue: MutableDoubleState,
    private val context: Context,
    private val locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Each field falls back on its own, so the card can mix sources. For example, if liveStore
        // is set but liveCode is null, it shows the live store next to the code saved under
        // last_delivery_code.
        val store = liveStore.value ?: prefs.getString("active_delivery_store", null)
        val code = liveCode.value ?: prefs.getString("last_delivery_code", null)
        val address = liveAddress.value ?: prefs.getString("active_customer_street", null)
        // A stored value of zero or less means no value was saved
        val value = liveValue.doubleValue.takeIf { it > 0.0 }
            ?: prefs.getFloat("active_delivery_value", 0.0f).toDouble().takeIf { it > 0.0 }
        // For the value, a missing live value with a saved 0.0f gives null, so the card gets no
        // value, while a saved 12.5f gives 12.5. onAutoWait takes the new setting from the card,
        // whereas onVoice computes its own by negating the current state. Both write the
        // MutableState first, so the UI updates at once, and then persist the setting with
        // apply().
        UnifiedRadarHeroCard(
            radarPaused = isRadarPaused.value,
            allReady = isAllReady,
            accessibilityEnabled = isAccessibilityEnabled.value,
            overlayGranted = isOverlayGranted.value,
            autoWaitTimerEnabled = isAutoWaitTimerEnabled.value,
            voiceEnabled = isVoiceEnabled.value,
            gpsGranted = isGpsGranted.value,
            batteryOptimized = isBatteryOptimized.value,
            liveState = liveState.value,
            store = store,
            code = code,
            address = address,
            value = value,
            onOverlay = {
                if (!isOverlayGranted.value) {
                    // Opens the system overlay-permission screen for this package. Tapping does
                    // nothing once isOverlayGranted is already true.
                    val intent = Intent(
                        "android.settings.action.MANAGE_OVERLAY_PERMISSION",
                        Uri.parse("package:" + context.packageName),
                    )
                    // The context is not guaranteed to be an Activity, and starting an activity
                    // from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                }
            },
            onAutoWait = { enabled ->
                isAutoWaitTimerEnabled.value = enabled
                prefs.edit().putBoolean("auto_wait_timer_enabled", enabled).apply()
                Toast.makeText(
                    context,
                    if (enabled) "Cron\u00f4metro autom\u00e1tico ativado!"
                    else "Cron\u00f4metro autom\u00e1tico desativado!",
                    Toast.LENGTH_SHORT,
                ).show()
            },
            onVoice = {
                val enabled = !isVoiceEnabled.value
                isVoiceEnabled.value = enabled
                prefs.edit().putBoolean("feature_voice_verdict", enabled).apply()
                if (!enabled) {
                    // Only the switch to off calls VoiceVerdictManager.stop(). Switching voice on
                    // just saves the flag and shows the toast.
                    VoiceVerdictManager.stop()
                }
                Toast.makeText(
                    context,
                    if (enabled) "Voz de leitura ativada! \ud83d\udd0a"
                    else "Voz de leitura desativada (mudo)! \ud83d\udd07",
                    Toast.LENGTH_SHORT,
                ).show()
            },
            onAccessibility = {
                AccessibilityHelper.openAccessibilitySettings(context)
            },
            onLocation = {
                locationPermissionLauncher.launch(
                    arrayOf(
                        "android.permission.ACCESS_FINE_LOCATION",
                        "android.permission.ACCESS_COARSE_LOCATION",
                    )
                )
            },
            onBattery = {
                AccessibilityHelper.requestIgnoreBatteryOptimization(context)
            },
        )
        // The 14 dp gap sits inside this same list item, so it separates the card from whatever
        // entry follows it in the list.
        Spacer(Modifier.height(14.dp))
    }
}
