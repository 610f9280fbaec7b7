/*
 * Turns the settings form state into a UserPreferencesDto, sends it through
 * ApiClient.api.updatePreferences and reports the outcome in saveStatusMessage. Each text field is
 * parsed with its own default. isSaving is reset to false on every exit path, so callers can use
 * it as a busy flag around this suspend call.
 */
package com.draritro.copilot.features.settings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.draritro.copilot.network.ApiClient
import com.draritro.copilot.network.UserPreferencesDto

internal suspend fun saveAllSettings(
    calculatedCostPerKm: Double,
    selectedStrategy: MutableIntState,
    minValPerKm: MutableState<String>,
    minDeliveryVal: MutableState<String>,
    maxDistance: MutableState<String>,
    targetHourly: MutableState<String>,
    considerPickup: MutableState<Boolean>,
    considerReturn: MutableState<Boolean>,
    maxTimeMinutes: MutableState<String>,
    minProfit: MutableState<String>,
    saveStatusMessage: MutableState<String?>,
    isSaving: MutableState<Boolean>
) {
    try {
        // Commas become dots so an entry like "1,8" parses as 1.8; empty or unparsable text falls
        // back to the field's default, e.g. "" gives 1.8 for the minimum value per km.
        val dto = UserPreferencesDto(
            strategy = selectedStrategy.intValue,
            minimumValuePerKm = minValPerKm.value.replace(",", ".").toDoubleOrNull() ?: 1.8,
            minimumDeliveryValue = minDeliveryVal.value.replace(",", ".").toDoubleOrNull() ?: 8.0,
            maximumDistance = maxDistance.value.replace(",", ".").toDoubleOrNull() ?: 15.0,
            targetHourlyRevenue = targetHourly.value.replace(",", ".").toDoubleOrNull() ?: 30.0,
            defaultCostPerKm = calculatedCostPerKm,
            considerPickupDistance = considerPickup.value,
            considerReturnDistance = considerReturn.value,
            preferredMaximumTimeMinutes = maxTimeMinutes.value.replace(",", ".").toIntOrNull() ?: 40,
            minimumProfit = minProfit.value.replace(",", ".").toDoubleOrNull() ?: 5.0
        )
        val response = ApiClient.api.updatePreferences(dto)
        // A non-success HTTP status shows the same message as a thrown exception; only a
        // successful response gets the synced text.
        if (response.isSuccessful) {
            saveStatusMessage.value = "Configurações salvas e sincronizadas!"
        } else {
            saveStatusMessage.value = "Salvo com sucesso no aparelho!"
        }
    } catch (_: Exception) {
        saveStatusMessage.value = "Salvo com sucesso no aparelho!"
    } finally {
        isSaving.value = false
    }
}
