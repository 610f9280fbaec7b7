package com.draritro.copilot.engine.capture

import android.location.Location
import android.util.Log
import com.draritro.copilot.network.ApiClient
import com.draritro.copilot.network.CourierHeartbeatRequest

/**
 * The store name travels in currentStoreName, with fixed status values marking the courier as
 * waiting at the store.
 */
internal suspend fun DeliveryAccessibilityService.sendStoreArrivalHeartbeat(loc: Location, cleanStore: String) {
    // Failures are only logged, so a lost heartbeat never reaches the caller.
    try {
        ApiClient.api.sendPresenceHeartbeat(
            CourierHeartbeatRequest(
                latitude = loc.latitude,
                longitude = loc.longitude,
                currentStoreName = cleanStore, // Passamos o nome do restaurante
                waitingMinutes = 1,
                status = "WAITING_STORE",
                isGhostMode = false
            )
        )
        Log.i(TAG, "✅ Presença e GPS do restaurante '$cleanStore' sincronizados com o servidor com sucesso!")
    } catch (e: Exception) {
        Log.w(TAG, "Falha ao enviar presença do restaurante ao servidor: ${e.message}")
    }
}
