package com.draritro.copilot.engine.capture

/**
 * The store name travels in currentStoreName, with fixed status values marking the courier as
 * waiting at the store.
 */
internal suspend fun DeliveryAccessibilityService.sendStoreArrivalHeartbeat(loc: android.location.Location, cleanStore: String) {
    // Failures are only logged, so a lost heartbeat never reaches the caller.
    try {
        // Vamos usar a API CourierHeartbeatRequest
        com.draritro.copilot.network.ApiClient.api.sendPresenceHeartbeat(
            com.draritro.copilot.network.CourierHeartbeatRequest(
                latitude = loc.latitude,
                longitude = loc.longitude,
                currentStoreName = cleanStore, // Passamos o nome do restaurante
                waitingMinutes = 1,
                status = "WAITING_STORE",
                isGhostMode = false
            )
        )
        android.util.Log.i(TAG, "✅ Presença e GPS do restaurante '$cleanStore' sincronizados com o servidor com sucesso!")
    } catch (e: Exception) {
        android.util.Log.w(TAG, "Falha ao enviar presença do restaurante ao servidor: ${e.message}")
    }
}
