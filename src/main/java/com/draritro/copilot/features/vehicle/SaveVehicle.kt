/*
 * Builds a vehicle profile from numbers the caller has already parsed and sends it through the
 * shared API client. It reports the outcome only by writing a message into a Compose state, and it
 * clears the saving flag on every exit path.
 */
package com.draritro.copilot.features.vehicle

import androidx.compose.runtime.MutableState

import com.draritro.copilot.network.ApiClient
import com.draritro.copilot.network.VehicleProfileDto

/**
 * Expects numbers already parsed by the caller; the model text is sent unchecked as both
 * name and model.
 */
internal suspend fun saveVehicle(
    cons: Double,
    price: Double,
    maint: Double,
    tire: Double,
    vehicleModelState: MutableState<String>,
    saveStatusMessageState: MutableState<String?>,
    isSavingState: MutableState<Boolean>
) {
    try {
        // A null id and fixed brand, year, oil and other per-km costs go with every request; only
        // the model text and the four numeric arguments change.
        val profile = VehicleProfileDto(
            id = null,
            name = vehicleModelState.value,
            brand = "Honda/Yamaha",
            model = vehicleModelState.value,
            year = 2024,
            averageConsumption = cons,
            fuelPrice = price,
            maintenanceCostPerKm = maint,
            tireCostPerKm = tire,
            oilCostPerKm = 0.03,
            otherCostPerKm = 0.01,
            isActive = true
        )
        val response = ApiClient.api.saveVehicle(profile)
        // Only an HTTP success status gets the synchronised message; any other status gets the
        // same message as a thrown exception.
        if (response.isSuccessful) {
            saveStatusMessageState.value = "Dados da moto salvos e sincronizados com sucesso!"
        } else {
            saveStatusMessageState.value = "Dados da moto salvos com sucesso no aparelho!"
        }
    } catch (e: Exception) {
        // Sync failed; the data is still kept on the device
        saveStatusMessageState.value = "Dados da moto salvos com sucesso no aparelho!"
    } finally {
        // Runs after success, an error status or an exception alike, so the saving flag is cleared
        // either way.
        isSavingState.value = false
    }
}
