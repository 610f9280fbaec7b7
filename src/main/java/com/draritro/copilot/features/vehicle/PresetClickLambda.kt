package com.draritro.copilot.features.vehicle

import androidx.compose.runtime.MutableState

/**
 * Click handler holding one preset and the screen's six states (model, consumption, maintenance,
 * tires, status message, preset dialog). invoke hands them to applyPreset and returns its result.
 */
class PresetClickLambda(
    val preset: BikePreset,
    val vehicleModel: MutableState<String>,
    val fuelConsumption: MutableState<String>,
    val maintenanceCostPerKm: MutableState<String>,
    val tireCostPerKm: MutableState<String>,
    val saveStatusMessage: MutableState<String?>,
    val showPresetDialog: MutableState<Boolean>
) : Function0<Any> {
    override fun invoke(): Any {
        return applyPreset(preset, vehicleModel, fuelConsumption, maintenanceCostPerKm, tireCostPerKm, saveStatusMessage, showPresetDialog)
    }
}
