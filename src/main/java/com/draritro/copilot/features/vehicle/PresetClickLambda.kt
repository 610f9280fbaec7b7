package com.draritro.copilot.features.vehicle

import androidx.compose.runtime.MutableState

/**
 * Click handler holding one preset and the screen's six states (model, consumption, maintenance,
 * tires, status message, preset dialog). invoke hands them to applyPreset and returns its result.
 */
class PresetClickLambda(
    val preset: BikePreset,
    val state1: MutableState<String>,
    val state2: MutableState<String>,
    val state3: MutableState<String>,
    val state4: MutableState<String>,
    val state5: MutableState<String?>,
    val state6: MutableState<Boolean>
) : Function0<Any> {
    override fun invoke(): Any {
        return applyPreset(preset, state1, state2, state3, state4, state5, state6)
    }
}
