package com.draritro.copilot.features.vehicle

import androidx.compose.runtime.MutableState

/**
 * Click handler holding one preset and six states. invoke hands them to applyPreset and returns
 * its result.
 */
class PresetClickLambda(
    val preset: BikePreset,
    val state1: MutableState<Double>,
    val state2: MutableState<Double>,
    val state3: MutableState<Double>,
    val state4: MutableState<Double>,
    val state5: MutableState<Double>,
    val state6: MutableState<Double>
) : Function0<Any> {
    override fun invoke(): Any {
        return VehicleScreen134.applyPreset(preset, state1, state2, state3, state4, state5, state6)
    }
}
