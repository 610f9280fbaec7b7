package com.draritro.copilot.features.map

import android.content.Context
import android.webkit.WebView
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.draritro.copilot.engine.lifecycle.AppDeliveryState
import com.draritro.copilot.network.ApiClient
import com.draritro.copilot.network.CourierHeartbeatRequest
import com.draritro.copilot.network.RestaurantHotZoneDto
import com.draritro.copilot.network.TriggerSosRequest
import kotlinx.coroutines.launch

private fun sendHeartbeat(
    scope: kotlinx.coroutines.CoroutineScope,
    currentWaitingStore: String,
    prefs: android.content.SharedPreferences,
    context: Context,
    myLat: MutableState<Double>,
    myLng: MutableState<Double>,
    currentDeliveryState: State<AppDeliveryState>,
    isGhostMode: MutableState<Boolean>
) {
    scope.launch {
        try {
            refreshLocation(context, myLat, myLng)

            val storeForHeart = when {
                currentWaitingStore.isNotBlank() -> currentWaitingStore
                else ->
                    prefs.getString("active_delivery_store", "")
                        ?: prefs.getString("last_waited_store", "")
                        ?: ""
            }

            val isArrivedAtStore = currentDeliveryState.value ==
                com.draritro.copilot.engine.lifecycle.AppDeliveryState.ARRIVED_AT_RESTAURANT

            val waitTimerStart = prefs.getLong("active_wait_timer_start", 0L)
            // Minutes are floored, then raised to at least 1, so a wait that has just started
            // reports 1 instead of 0. For example, 150 s gives 2 and 30 s gives 1. Without a timer
            // start, or when not at the restaurant, this is 0.
            val waitMinutes = if (waitTimerStart > 0L && isArrivedAtStore) {
                (((System.currentTimeMillis() - waitTimerStart) / 60_000L)).toInt().coerceAtLeast(1)
            } else 0

            // Envia a loja somente durante a espera real na loja, ignorando
            // nomes genéricos de estabelecimento.
            val isWaitingStoreRequest =
                isArrivedAtStore &&
                    storeForHeart.isNotBlank() &&
                    !storeForHeart.equals("Restaurante", ignoreCase = true) &&
                    !storeForHeart.startsWith("Estabelecimento Keeta", ignoreCase = true) &&
                    !storeForHeart.contains("Go to Delivery", ignoreCase = true)
            // A null store tells the server the courier is not waiting at a named store.
            val sendStoreToServer: String? =
                if (isWaitingStoreRequest) storeForHeart else null

            // Deriva statusText do estado detalhado do motoboy (4 estados).
            val deliveryStatusForHeart = when (currentDeliveryState.value) {
                // Several delivery states collapse into the four status strings the server
                // receives. Any state not listed reports AVAILABLE.
                AppDeliveryState.ACCEPTED,
                AppDeliveryState.GOING_TO_RESTAURANT -> "GOING_TO_RESTAURANT"
                AppDeliveryState.ARRIVED_AT_RESTAURANT -> "WAITING_STORE"
                AppDeliveryState.PICKED_UP,
                AppDeliveryState.IN_DELIVERY -> "DELIVERING"
                else -> "AVAILABLE"
            }

            val heartbeatRequest = CourierHeartbeatRequest(
                latitude = myLat.value,
                longitude = myLng.value,
                waitingStore = sendStoreToServer,
                waitingMinutes = if (isArrivedAtStore) waitMinutes else 0,
                statusText = deliveryStatusForHeart,
                isGhostMode = isGhostMode.value
            )
            // The response is not inspected. A failed heartbeat is dropped silently, as is any
            // exception in this block.
            ApiClient.api.sendPresenceHeartbeat(heartbeatRequest)
        } catch (e: Exception) { e.printStackTrace() }
    }
}

// === SOS Emergency Radar Functions ===

private fun checkMyActiveSos(
    scope: kotlinx.coroutines.CoroutineScope,
    isMySosActive: MutableState<Boolean>,
    myActiveSosCategory: MutableState<String>,
    myActiveSosDescription: MutableState<String>
) {
    scope.launch {
        try {
            val res = ApiClient.api.getMyActiveSos()
            // On an unsuccessful response the local SOS state is left as it was. Only a successful
            // reply with no active SOS clears it.
            if (res.isSuccessful) {
                val body = res.body()
                if (body != null && body.isActive) {
                    isMySosActive.value = true
                    myActiveSosCategory.value = body.category
                    myActiveSosDescription.value = body.description
                } else {
                    isMySosActive.value = false
                    myActiveSosCategory.value = ""
                    myActiveSosDescription.value = ""
                }
            }
        } catch (e: Exception) { e.printStackTrace() }
    }
}

private fun shareSosToWhatsApp(
    context: Context,
    category: String,
    description: String,
    lat: Double,
    lng: Double
) {
    try {
        val mapsUrl = "https://maps.google.com/?q=$lat,$lng"
        val messageBody = """
🚨 *ALERTA SOS - RADAR DO MOTOBOY*
Motivo: $category
${if (description.isNotBlank()) "Detalhes: $description\n" else ""}📍 Localização GPS:
$mapsUrl

_Preciso de apoio de um parceiro na pista!_
            """.trimIndent()
        
        val intent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(android.content.Intent.EXTRA_TEXT, messageBody)
            // Pinning the package makes startActivity throw when WhatsApp can't handle the intent.
            // The inner catch relies on that to fall back to the system chooser.
            setPackage("com.whatsapp")
        }
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            // WhatsApp não instalado? Abre seletor genérico nativo do Android
            val genericIntent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(android.content.Intent.EXTRA_TEXT, messageBody)
            }
            context.startActivity(android.content.Intent.createChooser(genericIntent, "Compartilhar Alerta SOS"))
        }
    } catch (e: Exception) {
        // This outer catch also covers a failure in the fallback chooser, so sharing never throws
        // to the caller.
        Toast.makeText(context, "Erro ao compartilhar no WhatsApp", Toast.LENGTH_SHORT).show()
    }
}

internal fun triggerSos(
    scope: kotlinx.coroutines.CoroutineScope,
    prefs: android.content.SharedPreferences,
    context: Context,
    myLat: MutableState<Double>,
    myLng: MutableState<Double>,
    isMySosActive: MutableState<Boolean>,
    myActiveSosCategory: MutableState<String>,
    myActiveSosDescription: MutableState<String>,
    isGhostMode: MutableState<Boolean>,
    couriers: androidx.compose.runtime.snapshots.SnapshotStateList<com.draritro.copilot.network.CourierMapItemDto>,
    hotZones: androidx.compose.runtime.snapshots.SnapshotStateList<RestaurantHotZoneDto>,
    isLoadingData: MutableState<Boolean>,
    webViewRef: MutableState<WebView?>,
    notifiedSosIds: MutableSet<String>,
    category: String,
    description: String,
    shareWhatsApp: Boolean = false
) {
    scope.launch {
        try {
            // The location is refreshed before the request is built, so the server and the shared
            // map link get the same fresh coordinates.
            refreshLocation(context, myLat, myLng) // Garantia de GPS exato e fresco pro servidor
            
            val trigger = TriggerSosRequest(
                latitude = myLat.value,
                longitude = myLng.value,
                category = category,
                description = description,
                sendToWhatsApp = shareWhatsApp
            )
            val res = ApiClient.api.triggerSos(trigger)
            if (res.isSuccessful) {
                // Local SOS state changes only after the server accepts the alert.
                isMySosActive.value = true
                myActiveSosCategory.value = category
                myActiveSosDescription.value = description
                
                // Desliga o modo espectro/invisível automaticamente
                isGhostMode.value = false
                // Ghost mode is also persisted as off, so a later read of the preference does not
                // bring it back.
                prefs.edit().putBoolean("radar_ghost_mode", false).apply()
                
                // Feedback tátil físico via vibrator manager
                try {
                    // VibratorManager exists only from API 31. Older devices use the deprecated
                    // single Vibrator service.
                    val vibrator = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                        val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? android.os.VibratorManager
                        vm?.defaultVibrator
                    } else {
                        @Suppress("DEPRECATION")
                        context.getSystemService(Context.VIBRATOR_SERVICE) as? android.os.Vibrator
                    }
                    // The pattern has no initial delay, then buzzes 250 ms, 500 ms and 250 ms. The
                    // pauses between buzzes are 150 ms each, the total is 1300 ms, and -1 means it
                    // does not repeat.
                    vibrator?.vibrate(android.os.VibrationEffect.createWaveform(longArrayOf(0, 250L, 150L, 250L, 150L, 500L), -1))
                } catch (e: Exception) { e.printStackTrace() }
                
                Toast.makeText(context, "🚨 Alerta de SOS transmitido no Radar! Pilotos num raio de 10 km foram avisados.", Toast.LENGTH_LONG).show()
                
                // Recarrega os motoboys e chamados imediatamente para você se visualizar no mapa no ato!
                fetchRadarData(scope, couriers, hotZones, isLoadingData, context, myLat, myLng, webViewRef, notifiedSosIds)
                
                // Abre o WhatsApp nativo se o usuário solicitou compartilhar
                if (shareWhatsApp) {
                    shareSosToWhatsApp(context, category, description, myLat.value, myLng.value)
                }
            } else {
                Toast.makeText(context, "Falha ao acionar SOS. Verifique sua conexão.", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, "Erro de rede ao acionar SOS.", Toast.LENGTH_SHORT).show()
        }
    }
}
