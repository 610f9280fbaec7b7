/*
 * Adapts the dashboard's DisposableEffect body into a callable object. The constructor captures
 * the screen's state holders, the preferences, the lifecycle owner and a coroutine scope, and
 * invoke forwards each of them by name to dashboardScreenEffect, returning whatever disposal
 * result that function builds. The fields hold MutableState, MutableIntState and
 * MutableDoubleState references rather than plain values. Any write that dashboardScreenEffect
 * makes through them therefore lands in the same state objects the screen reads, with nothing
 * copied back by this class.
 */
package com.draritro.copilot.features.dashboard

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner

import com.draritro.copilot.engine.lifecycle.AppDeliveryState

import kotlinx.coroutines.CoroutineScope

/**
 * Body of the dashboard's `DisposableEffect`. Holds the captured screen state and hands it,
 * together with the effect scope, to [dashboardScreenEffect].
 */
internal class DashboardScreenEffectLambda(
    private val lifecycleOwner: LifecycleOwner,
    private val context: Context,
    private val radarPaused: MutableState<Boolean>,
    private val accessibilityEnabled: MutableState<Boolean>,
    private val overlayGranted: MutableState<Boolean>,
    private val gpsGranted: MutableState<Boolean>,
    private val batteryOptimized: MutableState<Boolean>,
    private val preferences: SharedPreferences,
    private val autoWaitTimerEnabled: MutableState<Boolean>,
    private val voiceEnabled: MutableState<Boolean>,
    private val liveState: MutableState<AppDeliveryState>,
    private val liveStore: MutableState<String?>,
    private val liveCode: MutableState<String?>,
    private val pendingCount: MutableIntState,
    private val stageCount: MutableIntState,
    private val liveValue: MutableDoubleState,
    private val liveAddress: MutableState<String?>,
    private val locationFixed: MutableState<Boolean>,
    private val lastUpdated: MutableState<Long?>,
    private val scope: CoroutineScope,
    private val refreshing: MutableState<Boolean>,
) : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * The invoke parameter is named scope and is the DisposableEffectScope, so it shadows the
     * coroutine-scope field of the same name. That is why the field is read as this.scope and
     * passed as scope, while the parameter goes to disposableEffectScope. Without the this
     * qualifier, the name would resolve to the effect scope instead.
     */
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult = dashboardScreenEffect(
        lifecycleOwner = lifecycleOwner,
        context = context,
        radarPaused = radarPaused,
        accessibilityEnabled = accessibilityEnabled,
        overlayGranted = overlayGranted,
        gpsGranted = gpsGranted,
        batteryOptimized = batteryOptimized,
        preferences = preferences,
        autoWaitTimerEnabled = autoWaitTimerEnabled,
        voiceEnabled = voiceEnabled,
        liveState = liveState,
        liveStore = liveStore,
        liveCode = liveCode,
        pendingCount = pendingCount,
        stageCount = stageCount,
        liveValue = liveValue,
        liveAddress = liveAddress,
        locationFixed = locationFixed,
        lastUpdated = lastUpdated,
        scope = this.scope,
        refreshing = refreshing,
        disposableEffectScope = scope,
    )
}
