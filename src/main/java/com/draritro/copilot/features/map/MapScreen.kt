/*
 * Draws the radar map screen and runs its network work. Couriers and restaurant hot zones are
 * fetched, kept in snapshot lists, turned into JSON with Gson and pushed into a WebView page
 * through evaluateJavascript. The page calls back through a JavaScript bridge when it is ready or
 * when a marker is picked. MapScreen owns all the shared state and passes it by reference to the
 * top-level helpers, each of which launches a coroutine in the screen's scope and writes its
 * results back into those states. Triggering an SOS updates my local state, reloads the radar and
 * can share the alert, while cancelling clears the same three states; a heartbeat reports
 * position, delivery phase, waiting store and ghost mode on entry and on each ghost toggle.
 */
package com.draritro.copilot.features.map

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.location.Location
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import android.webkit.WebView
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.app.NotificationCompat
import com.draritro.copilot.DeliveryCopilotApp
import com.draritro.copilot.MainActivity
import com.draritro.copilot.R
import com.draritro.copilot.core.theme.AmberWarning
import com.draritro.copilot.core.theme.CyanAccent
import com.draritro.copilot.core.theme.DarkBackground
import com.draritro.copilot.core.theme.DarkBorderSubtle
import com.draritro.copilot.core.theme.DarkCard
import com.draritro.copilot.core.theme.DarkSurface
import com.draritro.copilot.core.theme.NeonGreen
import com.draritro.copilot.core.theme.RedDanger
import com.draritro.copilot.core.theme.TextPrimary
import com.draritro.copilot.core.theme.TextSecondary
import com.draritro.copilot.engine.geo.LocationRouteService
import com.draritro.copilot.engine.lifecycle.AppDeliveryState
import com.draritro.copilot.engine.lifecycle.DeliveryStateMachine
import com.draritro.copilot.network.ApiClient
import com.draritro.copilot.network.CourierHeartbeatRequest
import com.draritro.copilot.network.CourierMapItemDto
import com.draritro.copilot.network.CreateRestaurantReviewRequest
import com.draritro.copilot.network.RestaurantHotZoneDto
import com.draritro.copilot.network.RestaurantReviewDto
import com.draritro.copilot.network.TriggerSosRequest
import com.google.gson.Gson
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One Gson instance does every JSON conversion here, and being internal it can be reused elsewhere
 * in the module.
 */
internal val mapGson = Gson()

private fun isUserAtRestaurant(
    placeName: String,
    myLat: Double,
    myLng: Double,
    deliveryState: AppDeliveryState,
    restaurantName: String?,
    placeLat: Double,
    placeLng: Double,
    address: String
): Boolean {
    // 1. Verificação exata por GPS
    if (placeLat != 0.0 && placeLng != 0.0 && myLat != 0.0 && myLng != 0.0) {
        // distanceBetween writes the metres into index 0 of this one-slot array. Any coordinate
        // equal to 0.0 counts as no fix and skips this step; for example, 280 m from the zone
        // returns true, while 500 m falls through to the name checks.
        val dist = FloatArray(1)
        Location.distanceBetween(myLat, myLng, placeLat, placeLng, dist)
        if (dist[0] <= 350f) return true
    }

    // 2. Fallback por Nome da Corrida
    if (deliveryState == AppDeliveryState.ARRIVED_AT_RESTAURANT && !restaurantName.isNullOrBlank()) {
        if (address.contains(restaurantName, ignoreCase = true) ||
            restaurantName.contains(address, ignoreCase = true)
        ) {
            return true
        }
    }

    // 3. Fallback textual
    return if (placeName.isNotBlank()) {
        // A blank placeName makes this step false, and that is the case for the call in MapScreen,
        // which passes an empty string.
        address.contains(placeName, ignoreCase = true) ||
            placeName.contains(address, ignoreCase = true)
    } else {
        false
    }
}

/**
 * Copies the last known fix into the two states. When no fix comes back, both keep their earlier
 * values, which MapScreen starts at 0.0 when nothing was known.
 */
private fun refreshLocation(
    context: Context,
    myLat: MutableState<Double>,
    myLng: MutableState<Double>
) {
    val loc = LocationRouteService.getLastKnownLocation(context)
    if (loc != null) {
        myLat.value = loc.latitude
        myLng.value = loc.longitude
    }
}

/**
 * Posts a high-priority alarm notification about another courier's SOS, and tapping it opens
 * MainActivity, clearing any activities above it in its task. Any exception inside is printed and
 * swallowed, so one failed notification never breaks fetchRadarData's loop.
 */
private fun sendSosNotification(
    context: Context,
    courierId: String,
    courierName: String,
    reason: String,
    details: String,
    distanceKm: Double
) {
    try {
        // Without a NotificationManager the function returns quietly and posts nothing.
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        // The request code is fixed, so every SOS alert shares one PendingIntent that
        // FLAG_UPDATE_CURRENT refreshes in place. A mutability flag must be given on Android 12
        // and later, and FLAG_IMMUTABLE provides it.
        val pendingIntent = PendingIntent.getActivity(
            context,
            1001,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The distance is formatted with Locale.US to one decimal, so 3.46 km reads "A 3.5 km",
        // and the "• details" part is dropped when details are blank.
        val builder = NotificationCompat.Builder(context, DeliveryCopilotApp.CHANNEL_SOS_ALERT)
            .setSmallIcon(R.drawable.ic_radar_notification)
            .setContentTitle("🚨 SOS RADAR: $courierName precisa de ajuda!")
            .setContentText("A ${String.format(Locale.US, "%.1f", distanceKm)} km: $reason ${if (details.isNotBlank()) "• $details" else ""}")
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(
                    "O motoboy parceiro $courierName está precisando de socorro a " +
                        "${String.format(Locale.US, "%.1f", distanceKm)} km de você.\n" +
                        "Motivo: $reason\n" +
                        "${if (details.isNotBlank()) "Detalhes: $details\n" else ""}" +
                        "Toque para abrir o Radar e prestar apoio ao irmão de corre."
                )
            )
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        // The id comes from the courier's id, so each courier's alert stands on its own, even
        // beside another courier with the same first name.
        notificationManager.notify(courierId.hashCode(), builder.build())
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * Reloads the radar in one launched coroutine. It refreshes my position, fetches couriers and hot
 * zones around it, replaces both lists, raises SOS notifications for nearby partners and then
 * hands the same data to the WebView page. isLoadingData brackets the whole run so the refresh
 * button can show progress.
 */
internal fun fetchRadarData(
    scope: CoroutineScope,
    couriers: SnapshotStateList<CourierMapItemDto>,
    hotZones: SnapshotStateList<RestaurantHotZoneDto>,
    isLoadingData: MutableState<Boolean>,
    context: Context,
    myLat: MutableState<Double>,
    myLng: MutableState<Double>,
    webViewRef: MutableState<WebView?>,
    notifiedSosIds: MutableSet<String>
) {
    scope.launch {
        isLoadingData.value = true
        try {
            // The location is refreshed first so the query and the SOS distances below use the
            // newest fix.
            refreshLocation(context, myLat, myLng)

            val response = ApiClient.api.getRadarMapData(myLat.value, myLng.value)

            if (response.isSuccessful) {
                val radarData = response.body()
                if (radarData != null) {
                    val safeCouriers = radarData.safeActiveCouriers
                    val safeZones = radarData.safeHotZones

                    // The lists are cleared and refilled rather than swapped, because MapScreen
                    // and its panels hold these same SnapshotStateList instances.
                    couriers.clear()
                    couriers.addAll(safeCouriers)
                    hotZones.clear()
                    hotZones.addAll(safeZones)

                    // Gson turns both lists into JSON array text, which is also a valid JavaScript
                    // literal and goes straight into the script built below.
                    val jsonCouriers = mapGson.toJson(safeCouriers)
                    val jsonZones = mapGson.toJson(safeZones)

                    Log.d(
                        "RadarMapWeb",
                        "Calling evaluateJavascript with ${safeCouriers.size} couriers and " +
                            "${safeZones.size} hotzones, webViewRef is ${webViewRef.value}"
                    )

                    // === DISPARO DE NOTIFICAÇÕES VISUAIS DE SOCORRO SOS ===
                    safeCouriers
                        .filter { it.isSosActive() }
                        .forEach { sosCourier ->
                            val distFloat = FloatArray(1)
                            Location.distanceBetween(
                                myLat.value,
                                myLng.value,
                                sosCourier.latitude,
                                sosCourier.longitude,
                                distFloat
                            )
                            // Converts metres to kilometres: 4,200 m gives 4.2, which is inside
                            // the 10 km radius.
                            val distKm = distFloat[0] / 1000.0
                            // Notifica se estiver num raio de até 10km e não tiver sido alertado localmente
                            if (distKm <= 10.0 && !notifiedSosIds.contains(sosCourier.id)) {
                                // The id is recorded before notifying, and a courier already in
                                // the set is skipped on later reloads. A courier beyond 10 km is
                                // not recorded, so it can still alert later once closer.
                                notifiedSosIds.add(sosCourier.id)
                                // Only the first name goes in the title; a missing category reads
                                // "Socorro" and missing details become blank.
                                sendSosNotification(
                                    context = context,
                                    courierId = sosCourier.id,
                                    courierName = formatFirstName(sosCourier.pilotDisplayName),
                                    reason = sosCourier.sosCategory ?: "Socorro",
                                    details = sosCourier.sosDescription ?: "",
                                    distanceKm = distKm
                                )
                            }
                        }

                    // evaluateJavascript has to run on the WebView's thread, so the call is posted
                    // to the view, and the ref is read again inside the posted block. If no
                    // WebView exists yet nothing is drawn, and the page's ready callback in
                    // MapScreen runs this function again.
                    webViewRef.value?.post {
                        // The script first checks that renderRadarData exists, since the page may
                        // still be loading, then passes couriers, zones and my latitude and
                        // longitude in that order.
                        webViewRef.value?.evaluateJavascript(
                            "if (window.renderRadarData) { window.renderRadarData($jsonCouriers, " +
                                "$jsonZones, ${myLat.value}, ${myLng.value}); } else { console.error('renderRadarData not defined'); }"
                        ) { result ->
                            Log.d("RadarMapWeb", "evaluateJavascript returned: $result")
                        }
                    }
                }
            } else {
                // A non-2xx response leaves the previous lists and map as they were.
                Log.w("RadarMapWeb", "getRadarMapData response not successful: ${response.code()}")
            }
        } catch (error: Exception) {
            // Any failure, whether network or parsing, also leaves the lists untouched, and
            // finally clears the loading flag on every path.
            Log.e("RadarMapWeb", "Error in fetchRadarData", error)
            error.printStackTrace()
        } finally {
            isLoadingData.value = false
        }
    }
}

private fun sendHeartbeat(
    scope: kotlinx.coroutines.CoroutineScope,
    currentWaitingStore: String,
    prefs: SharedPreferences,
    context: Context,
    myLat: MutableState<Double>,
    myLng: MutableState<Double>,
    currentDeliveryState: State<AppDeliveryState>,
    isGhostMode: MutableState<Boolean>
) {
    scope.launch {
        try {
            refreshLocation(context, myLat, myLng)

            // The live store name passed in wins; a blank one falls back to the stored active
            // delivery store.
            val storeForHeart = when {
                currentWaitingStore.isNotBlank() -> currentWaitingStore
                else ->
                    prefs.getString("active_delivery_store", "")
                        ?: prefs.getString("last_waited_store", "")
                        ?: ""
            }

            // The waiting time and the store name are sent only in the arrived-at-restaurant
            // state.
            val isArrivedAtStore = currentDeliveryState.value ==
                AppDeliveryState.ARRIVED_AT_RESTAURANT

            val waitTimerStart = prefs.getLong("active_wait_timer_start", 0L)
            // Whole minutes since the wait timer started, never below 1 once arrived: 30 s gives
            // 1, and 5 min 40 s gives 5. With no stored start, or when not arrived, the value is
            // 0.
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
            // Generic placeholder names such as "Restaurante" are sent as null instead of a name
            // that many places share.
            val sendStoreToServer: String? =
                if (isWaitingStoreRequest) storeForHeart else null

            // Deriva statusText do estado detalhado do motoboy (4 estados).
            val deliveryStatusForHeart = when (currentDeliveryState.value) {
                // ACCEPTED and GOING_TO_RESTAURANT both map to one server status, and so do
                // PICKED_UP and IN_DELIVERY; every other state, idle ones included, reports
                // AVAILABLE.
                AppDeliveryState.ACCEPTED,
                AppDeliveryState.GOING_TO_RESTAURANT -> "GOING_TO_RESTAURANT"
                AppDeliveryState.ARRIVED_AT_RESTAURANT -> "WAITING_STORE"
                AppDeliveryState.PICKED_UP,
                AppDeliveryState.IN_DELIVERY -> "DELIVERING"
                else -> "AVAILABLE"
            }

            // isGhostMode is read here, inside the coroutine, so a toggle that set it just before
            // calling sends the new value.
            val heartbeatRequest = CourierHeartbeatRequest(
                latitude = myLat.value,
                longitude = myLng.value,
                currentStoreName = sendStoreToServer,
                waitingMinutes = if (isArrivedAtStore) waitMinutes else 0,
                status = deliveryStatusForHeart,
                isGhostMode = isGhostMode.value
            )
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

/**
 * Builds a text alert with the category, optional details and a Google Maps link to lat,lng, and
 * sends it toward WhatsApp.
 */
private fun shareSosToWhatsApp(
    context: Context,
    category: String,
    description: String,
    lat: Double,
    lng: Double
) {
    try {
        val mapsUrl = "https://maps.google.com/?q=$lat,$lng"
        // trimIndent strips the shared indent. The details line carries its own newline, so a
        // blank description leaves no empty line before the location.
        val messageBody = """
🚨 *ALERTA SOS - RADAR DO MOTOBOY*
Motivo: $category
${if (description.isNotBlank()) "Detalhes: $description\n" else ""}📍 Localização GPS:
$mapsUrl

_Preciso de apoio de um parceiro na pista!_
            """.trimIndent()
        
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, messageBody)
            // setPackage pins the target app. If that app is missing, startActivity throws and the
            // inner catch opens the system share chooser with the same text.
            setPackage("com.whatsapp")
        }
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            // WhatsApp não instalado? Abre seletor genérico nativo do Android
            val genericIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, messageBody)
            }
            context.startActivity(Intent.createChooser(genericIntent, "Compartilhar Alerta SOS"))
        }
    } catch (e: Exception) {
        // This outer catch only sees failures from the fallback chooser or from building the
        // message, and turns them into a toast.
        Toast.makeText(context, "Erro ao compartilhar no WhatsApp", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Sends my SOS with a fresh position. Only after the server accepts it does it mark the SOS
 * active, turn ghost mode off in state and prefs, vibrate, show a toast, reload the radar and
 * optionally share. A rejected request or a network error only shows a toast and changes no local
 * state.
 */
internal fun triggerSos(
    scope: kotlinx.coroutines.CoroutineScope,
    prefs: SharedPreferences,
    context: Context,
    myLat: MutableState<Double>,
    myLng: MutableState<Double>,
    isMySosActive: MutableState<Boolean>,
    myActiveSosCategory: MutableState<String>,
    myActiveSosDescription: MutableState<String>,
    isGhostMode: MutableState<Boolean>,
    couriers: SnapshotStateList<CourierMapItemDto>,
    hotZones: SnapshotStateList<RestaurantHotZoneDto>,
    isLoadingData: MutableState<Boolean>,
    webViewRef: MutableState<WebView?>,
    notifiedSosIds: MutableSet<String>,
    category: String,
    description: String,
    shareWhatsApp: Boolean = false
) {
    scope.launch {
        try {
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
                isMySosActive.value = true
                myActiveSosCategory.value = category
                myActiveSosDescription.value = description
                
                // Desliga o modo espectro/invisível automaticamente
                isGhostMode.value = false
                // This is the same preference key MapScreen reads at start, so ghost mode also
                // stays off on the next visit.
                prefs.edit().putBoolean("radar_ghost_mode", false).apply()
                
                // Feedback tátil físico via vibrator manager
                try {
                    // Android 12 and later reach the vibrator through VibratorManager, while older
                    // versions use the deprecated VIBRATOR_SERVICE. Either lookup may give null,
                    // and vibration is then skipped.
                    val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                        vm?.defaultVibrator
                    } else {
                        @Suppress("DEPRECATION")
                        context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                    }
                    // Timings alternate off and on, starting with off: no delay, 250 ms buzz, 150
                    // ms pause, 250 ms buzz, 150 ms pause, 500 ms buzz; -1 means the pattern does
                    // not repeat.
                    vibrator?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 250L, 150L, 250L, 150L, 500L), -1))
                } catch (e: Exception) { e.printStackTrace() }
                
                Toast.makeText(context, "🚨 Alerta de SOS transmitido no Radar! Pilotos num raio de 10 km foram avisados.", Toast.LENGTH_LONG).show()
                
                // Recarrega os motoboys e chamados imediatamente para você se visualizar no mapa no ato!
                fetchRadarData(scope, couriers, hotZones, isLoadingData, context, myLat, myLng, webViewRef, notifiedSosIds)
                
                // Abre o WhatsApp nativo se o usuário solicitou compartilhar
                if (shareWhatsApp) {
                    // The coordinates are the ones refreshed at the start of this coroutine.
                    // fetchRadarData refreshes them again in its own coroutine, so they may
                    // already have moved by this point.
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

/**
 * The first word of a courier's display name, capitalised, for the SOS notification; "Piloto" when
 * there is no name.
 */
internal fun formatFirstName(name: String?): String {
    // Splits on runs of whitespace after trimming, and a null, empty or all-space name gives
    // "Piloto". For example, "  JOÃO da silva" becomes "João".
    val first = name?.trim()?.split(Regex("\\s+"))?.firstOrNull { it.isNotBlank() } ?: return "Piloto"
    // Lower-cases the whole word, then title-cases its first character, both using pt-BR rules.
    return first.lowercase(Locale("pt", "BR")).replaceFirstChar { it.titlecase(Locale("pt", "BR")) }
}

/**
 * Cancels my active SOS on the backend and, once it is accepted, clears it here too.
 */
private fun cancelMySos(
    scope: CoroutineScope,
    context: Context,
    isMySosActive: MutableState<Boolean>,
    myActiveSosCategory: MutableState<String>,
    myActiveSosDescription: MutableState<String>
) {
    // Local state is cleared only after the server accepts the cancel, so on any failure the SOS
    // banner stays.
    scope.launch {
        try {
            val res = ApiClient.api.cancelSos()
            if (res.isSuccessful) {
                isMySosActive.value = false
                myActiveSosCategory.value = ""
                myActiveSosDescription.value = ""
                Toast.makeText(context, "SOS cancelado.", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, "Falha ao cancelar SOS.", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Toast.makeText(context, "Erro de rede ao cancelar SOS.", Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * Loads a hot zone's reviews (by its id, or by its name when it has none) and writes the summary
 * line that the zone's panel shows.
 */
internal fun loadRestaurantReviews(
    scope: CoroutineScope,
    zone: RestaurantHotZoneDto?,
    isLoadingReviews: MutableState<Boolean>,
    restaurantSummary: MutableState<String?>,
    reviews: SnapshotStateList<RestaurantReviewDto>? = null
) {
    // A null zone returns before launching, so the loading flag is never touched.
    if (zone == null) return
    scope.launch {
        isLoadingReviews.value = true
        try {
            val res = if (zone.restaurantId.isNotBlank()) {
                ApiClient.api.getReviewsByRestaurantId(zone.restaurantId)
            } else {
                ApiClient.api.getReviewsByRestaurantName(zone.restaurantName)
            }
            val summary = res.body()
            if (res.isSuccessful && summary != null) {
                // When no list is passed, as with the upvote in ReviewCardContent, only the
                // summary line changes and the shown reviews stay.
                reviews?.let {
                    it.clear()
                    it.addAll(summary.getSafeRecentReviews())
                }
                // Example: 12 reviews, a 7.6 min average and 66.7% fast pickups give "12
                // avaliações • espera média 8 min • 67% coletas rápidas", with both numbers
                // rounded using Locale.US.
                restaurantSummary.value = "${summary.totalReviews} avaliações • espera média " +
                    String.format(Locale.US, "%.0f", summary.averageWaitMinutes) + " min • " +
                    String.format(Locale.US, "%.0f", summary.fastPickupPercentage) + "% coletas rápidas"
            } else {
                // An unsuccessful response and an empty body both show the no-reviews text.
                restaurantSummary.value = "Sem avaliações ainda."
            }
        } catch (e: Exception) {
            restaurantSummary.value = "Não foi possível carregar as avaliações."
        } finally {
            isLoadingReviews.value = false
        }
    }
}

/**
 * The body of a review's card: who wrote it, the wait they saw, its tags and comment, and the
 * upvote, after which the zone's summary is read again.
 */
internal fun ReviewCardContent(
    dto: RestaurantReviewDto,
    scope: CoroutineScope,
    selectedHotZone: MutableState<RestaurantHotZoneDto?>,
    isLoadingReviews: MutableState<Boolean>,
    restaurantSummary: MutableState<String?>,
    selectedCourier: MutableState<CourierMapItemDto?>
): @Composable ColumnScope.() -> Unit = {
    val context = LocalContext.current
    val upvotes = remember(dto.id) { mutableIntStateOf(dto.upvotes) }
    Column(Modifier.padding(10.dp)) {
        // A blank pilot name is shown as "Piloto".
        Text(
            "${dto.pilotName.ifBlank { "Piloto" }} • esperou ${dto.waitingMinutesObserved} min",
            color = TextPrimary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
        if (dto.safeTags.isNotEmpty()) {
            // Tag codes are turned into labels through reviewTagLabel and joined by bullets.
            Text(dto.safeTags.joinToString(" • ", transform = ::reviewTagLabel), color = CyanAccent, fontSize = 11.sp)
        }
        if (dto.comment.isNotBlank()) Text(dto.comment, color = TextSecondary, fontSize = 12.sp)
        // Voting first closes any courier panel. The count shown comes from local state keyed on
        // the review id, so it resets to dto.upvotes when the card shows another review.
        TextButton(onClick = {
            selectedCourier.value = null
            scope.launch {
                try {
                    if (ApiClient.api.upvoteReview(dto.id).isSuccessful) {
                        upvotes.intValue += 1
                        // The count grows by one only on a successful vote. The summary is then
                        // reloaded without the list, so the rows and this card's local count stay
                        // as they are.
                        loadRestaurantReviews(scope, selectedHotZone.value, isLoadingReviews, restaurantSummary)
                    } else {
                        Toast.makeText(context, "Não foi possível votar.", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(context, "Erro de rede ao votar.", Toast.LENGTH_SHORT).show()
                }
            }
        }) { Text("👍 Útil (${upvotes.intValue})", color = NeonGreen, fontSize = 12.sp) }
    }
}

/**
 * Radar: the couriers and the restaurants' hot zones around me on the map page, my SOS and the
 * partners', ghost mode, and each restaurant's reviews and wrong-location report.
 */
@Composable
fun MapScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The same prefs file holds the ghost-mode key read below and the store and wait-timer keys
    // that sendHeartbeat reads.
    val prefs = remember { context.getSharedPreferences("delivery_helper_prefs", Context.MODE_PRIVATE) }
    // Read once at first composition. With no fix, both coordinates start at 0.0, which
    // isUserAtRestaurant treats as unknown.
    val lastLocation = remember { LocationRouteService.getLastKnownLocation(context) }
    val myLat = remember { mutableStateOf(lastLocation?.latitude ?: 0.0) }
    val myLng = remember { mutableStateOf(lastLocation?.longitude ?: 0.0) }
    val couriers = remember { mutableStateListOf<CourierMapItemDto>() }
    val hotZones = remember { mutableStateListOf<RestaurantHotZoneDto>() }
    val isLoadingData = remember { mutableStateOf(false) }
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    // A plain set, not snapshot state, so adding ids does not recompose. It lasts for as long as
    // MapScreen stays in composition.
    val notifiedSosIds = remember { mutableSetOf<String>() }
    val selectedCourier = remember { mutableStateOf<CourierMapItemDto?>(null) }
    val selectedHotZone = remember { mutableStateOf<RestaurantHotZoneDto?>(null) }
    // Ghost mode starts from the stored preference, so the choice carries across visits.
    val isGhostMode = remember { mutableStateOf(prefs.getBoolean("radar_ghost_mode", false)) }
    val isSosDialogOpen = remember { mutableStateOf(false) }
    val selectedSosCategory = remember { mutableStateOf(SOS_CATEGORIES[0]) }
    val sosCustomDetails = remember { mutableStateOf("") }
    val shareWhatsAppOnSos = remember { mutableStateOf(false) }
    val isMySosActive = remember { mutableStateOf(false) }
    val myActiveSosCategory = remember { mutableStateOf("") }
    val myActiveSosDescription = remember { mutableStateOf("") }
    val reviews = remember { mutableStateListOf<RestaurantReviewDto>() }
    val isLoadingReviews = remember { mutableStateOf(false) }
    // null means no summary has loaded for the current zone, and the panel then shows an empty
    // line.
    val restaurantSummary = remember { mutableStateOf<String?>(null) }
    val showReviewDialog = remember { mutableStateOf(false) }
    val showReportDialog = remember { mutableStateOf(false) }
    // Restaurant ids whose arrival prompt was skipped or saved. It is kept in memory only.
    val dismissedArrivalZones = remember { mutableStateListOf<String>() }
    val currentDeliveryState = DeliveryStateMachine.globalState.collectAsState()

    // refresh wraps the long argument list so the button, the page's ready callback and
    // LaunchedEffect share one call.
    val refresh = {
        fetchRadarData(scope, couriers, hotZones, isLoadingData, context, myLat, myLng, webViewRef, notifiedSosIds)
    }
    // Runs once when the screen enters composition. Each helper launches its own coroutine, so the
    // three requests run side by side with no order between them.
    LaunchedEffect(Unit) {
        refresh()
        checkMyActiveSos(scope, isMySosActive, myActiveSosCategory, myActiveSosDescription)
        // The store name is read once here, and a blank name lets sendHeartbeat fall back to the
        // stored one.
        sendHeartbeat(scope, DeliveryStateMachine.globalStoreName.value ?: "", prefs, context, myLat, myLng, currentDeliveryState, isGhostMode)
    }

    Column(Modifier.fillMaxSize().background(DarkBackground)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Radar Colaborativo", color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Text("Modo Fantasma", color = TextSecondary, fontSize = 11.sp)
            // The toggle stores the choice and sends a heartbeat at once, so the server gets the
            // new ghost flag without waiting.
            Switch(
                checked = isGhostMode.value,
                onCheckedChange = { enabled ->
                    isGhostMode.value = enabled
                    prefs.edit().putBoolean("radar_ghost_mode", enabled).apply()
                    sendHeartbeat(scope, DeliveryStateMachine.globalStoreName.value ?: "", prefs, context, myLat, myLng, currentDeliveryState, isGhostMode)
                }
            )
            // Shows "..." while a fetch runs, but a second tap still starts another fetch.
            TextButton(onClick = { refresh() }) {
                Text(if (isLoadingData.value) "..." else "Atualizar", color = CyanAccent, fontSize = 12.sp)
            }
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The factory builds the WebView once. JavaScript is enabled for the map page, and the
            // page calls back through the object registered as RadarBridge.
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx ->
                    WebView(ctx).apply {
                        @Suppress("SetJavaScriptEnabled")
                        settings.javaScriptEnabled = true
                        // Picking a courier clears the zone and the reverse, so at most one panel
                        // is open. Picking a zone resets the summary to null before its reviews
                        // load, so the previous zone's text never shows.
                        addJavascriptInterface(
                            RadarWebBridge(
                                onCourierSelect = { selectedHotZone.value = null; selectedCourier.value = it },
                                onHotZoneSelect = { zone ->
                                    selectedCourier.value = null
                                    selectedHotZone.value = zone
                                    restaurantSummary.value = null
                                    loadRestaurantReviews(scope, zone, isLoadingReviews, restaurantSummary, reviews)
                                },
                                onReady = { refresh() }
                            ),
                            "RadarBridge"
                        )
                        // webViewRef is set right after loading starts. Data reaches the page when
                        // its ready callback runs refresh, because a fetch that finishes before
                        // the page script exists only logs a console error.
                        loadUrl("file:///android_asset/radar_map.html")
                        webViewRef.value = this
                    }
                }
            )
            // The banner overlays the top of the map whenever my SOS is active and offers the
            // cancel action.
            if (isMySosActive.value) {
                Card(
                    modifier = Modifier.align(Alignment.TopCenter).padding(8.dp),
                    colors = CardDefaults.cardColors(containerColor = RedDanger.copy(alpha = 0.9f))
                ) {
                    Row(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "🚨 Meu SOS ativo: ${myActiveSosCategory.value}",
                            color = Color.White,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.weight(1f, fill = false)
                        )
                        TextButton(onClick = {
                            cancelMySos(scope, context, isMySosActive, myActiveSosCategory, myActiveSosDescription)
                        }) { Text("Cancelar SOS", color = Color.White, fontSize = 12.sp) }
                    }
                }
            }
        }

        // The courier panel's border turns red when that courier has an active SOS.
        selectedCourier.value?.let { courier ->
            Card(
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                colors = CardDefaults.cardColors(containerColor = DarkCard),
                border = BorderStroke(1.dp, if (courier.isSosActive()) RedDanger else DarkBorderSubtle)
            ) {
                Column(Modifier.padding(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(courier.pilotDisplayName ?: "Piloto", color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        TextButton(onClick = { selectedCourier.value = null }, content = ComposableSingletonsMapScreenKt.closeIcon)
                    }
                    Text("Status: ${courier.status ?: "-"}", color = TextSecondary, fontSize = 12.sp)
                    courier.currentStoreName?.let {
                        // The waiting line appears only when the server sent a store name.
                        Text("Esperando em $it há ${courier.waitingMinutes} min", color = AmberWarning, fontSize = 12.sp)
                    }
                    if (courier.isSosActive()) {
                        Text("🚨 SOS: ${courier.sosCategory ?: "Socorro"} ${courier.sosDescription ?: ""}", color = RedDanger, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }

        // Capped at 360 dp tall, so a long review list scrolls inside the card.
        selectedHotZone.value?.let { zone ->
            Card(
                modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp).padding(8.dp),
                colors = CardDefaults.cardColors(containerColor = DarkCard),
                border = BorderStroke(1.dp, DarkBorderSubtle)
            ) {
                LazyColumn(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    item {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(zone.restaurantName, color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                            TextButton(onClick = { selectedHotZone.value = null }, content = ComposableSingletonsMapScreenKt.closeIcon)
                        }
                        Text(
                            "${zone.activeCouriersCount} pilotos aqui • espera média " + String.format(Locale.US, "%.0f", zone.averageWaitMinutes) + " min",
                            color = TextSecondary,
                            fontSize = 12.sp
                        )
                        if (zone.safeTopTags.isNotEmpty()) Text(zone.safeTopTags.joinToString(" • ", transform = ::reviewTagLabel), color = CyanAccent, fontSize = 11.sp)
                        // Shows the loading text while reviews load, then the summary, or nothing
                        // when none is set.
                        Text(
                            if (isLoadingReviews.value) "Carregando avaliações..." else restaurantSummary.value ?: "",
                            color = NeonGreen,
                            fontSize = 12.sp
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Opens the review dialog with this zone's name and a confirmed
                            // location.
                            Button(
                                onClick = { showReviewDialog.value = true },
                                colors = ButtonDefaults.buttonColors(containerColor = NeonGreen)
                            ) { Text("Avaliar", color = Color.Black, fontSize = 12.sp) }
                            OutlinedButton(onClick = { showReportDialog.value = true }) {
                                ComposableSingletonsMapScreenKt.teachIcon()
                                Spacer(Modifier.width(4.dp))
                                Text("Local errado?", color = AmberWarning, fontSize = 12.sp)
                            }
                        }
                    }
                    // One row for each entry of reviews, built by index from the shared list, so a
                    // reload redraws the rows.
                    val reviewItem = ReviewListItem(reviews, scope, selectedHotZone, isLoadingReviews, restaurantSummary, selectedCourier)
                    items(count = reviews.size) { index -> reviewItem.invoke(this, index) }
                }
            }
            // At the zone: within reach of it, or arrived for a delivery at a restaurant of its name.
            val atRestaurant = isUserAtRestaurant(
                "", myLat.value, myLng.value, currentDeliveryState.value,
                DeliveryStateMachine.globalStoreName.value, zone.latitude, zone.longitude, zone.restaurantName
            )
            if (atRestaurant && zone.restaurantId !in dismissedArrivalZones) {
                ArrivalWarningsPrompt(
                    zone = zone,
                    onSkip = { dismissedArrivalZones.add(zone.restaurantId) },
                    onSaved = {
                        dismissedArrivalZones.add(zone.restaurantId)
                        loadRestaurantReviews(scope, zone, isLoadingReviews, restaurantSummary, reviews)
                    }
                )
            }
        }

        Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = { isSosDialogOpen.value = true },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = RedDanger)
            ) { Text("🚨 SOS", color = Color.White, fontWeight = FontWeight.Bold) }
            // Clears the selected zone first, so the dialog opens with no name and an unconfirmed
            // location.
            OutlinedButton(onClick = { selectedHotZone.value = null; showReviewDialog.value = true }, modifier = Modifier.weight(1f)) {
                Text("Avaliar Restaurante", color = CyanAccent, fontSize = 12.sp)
            }
        }
    }

    // The dialog has no confirm button. Its action buttons come from SosButtonsColumn, which gets
    // the chosen category, details and share flag together with the full state set that triggerSos
    // takes.
    if (isSosDialogOpen.value) {
        AlertDialog(
            onDismissRequest = { isSosDialogOpen.value = false },
            title = { Text("Pedir Socorro (SOS)", color = RedDanger, fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The whole row is clickable, not only the radio button.
                    SOS_CATEGORIES.forEach { category ->
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().clickable { selectedSosCategory.value = category }) {
                            RadioButton(selected = selectedSosCategory.value == category, onClick = { selectedSosCategory.value = category })
                            Text(category, color = TextPrimary, fontSize = 13.sp)
                        }
                    }
                    OutlinedTextField(
                        value = sosCustomDetails.value,
                        onValueChange = { sosCustomDetails.value = it },
                        label = { Text("Detalhes (opcional)") }
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = shareWhatsAppOnSos.value, onCheckedChange = { shareWhatsAppOnSos.value = it })
                        Text("Compartilhar no WhatsApp", color = TextSecondary, fontSize = 12.sp)
                    }
                    SosButtonsColumn(
                        isSosDialogOpen, selectedSosCategory, sosCustomDetails, shareWhatsAppOnSos, scope, prefs,
                        context, myLat, myLng, isMySosActive, myActiveSosCategory, myActiveSosDescription,
                        isGhostMode, couriers, hotZones, isLoadingData, webViewRef, notifiedSosIds
                    ).invoke()
                }
            },
            confirmButton = {},
            containerColor = DarkSurface
        )
    }

    // After a submit, the selected zone's reviews are reloaded. When the dialog was opened from
    // the bottom button there is no zone, and that reload returns at once.
    if (showReviewDialog.value) {
        RestaurantReviewDialog(
            initialName = selectedHotZone.value?.restaurantName ?: "",
            isConfirmedLocation = selectedHotZone.value != null,
            onDismiss = { showReviewDialog.value = false },
            onReviewSubmitted = {
                loadRestaurantReviews(scope, selectedHotZone.value, isLoadingReviews, restaurantSummary, reviews)
            }
        )
    }

    // Always composed. show stays false unless a zone is selected, and the zone's id and
    // coordinates go along with its name.
    val zoneForReport = selectedHotZone.value
    ReportWrongLocationDialog(
        show = showReportDialog.value && zoneForReport != null,
        restaurantName = zoneForReport?.restaurantName ?: "",
        restaurantId = zoneForReport?.restaurantId,
        latitude = zoneForReport?.latitude,
        longitude = zoneForReport?.longitude,
        onDismiss = { showReportDialog.value = false },
        onReportSubmitted = { showReportDialog.value = false }
    )
}

/**
 * Order matters, because the first entry is the default choice in MapScreen's SOS dialog.
 */
private val SOS_CATEGORIES = listOf("Pneu furado", "Pane mecânica", "Acidente", "Assalto / Perigo", "Outro")

/**
 * Shown when I am at the zone's restaurant: the warnings to leave for the other couriers, saved as
 * a review of the restaurant.
 */
@Composable
private fun ArrivalWarningsPrompt(zone: RestaurantHotZoneDto, onSkip: () -> Unit, onSaved: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the chosen tag codes across recompositions of this prompt.
    val selectedTags = remember { mutableStateListOf<String>() }
    Card(
        modifier = Modifier.fillMaxWidth().padding(8.dp),
        colors = CardDefaults.cardColors(containerColor = DarkSurface),
        border = BorderStroke(1.dp, CyanAccent)
    ) {
        Column(Modifier.padding(12.dp)) {
            Text("Você está em ${zone.restaurantName}?", color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Row(content = ComposableSingletonsMapScreenKt.reviewHelpText)
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Only the first three entries of REVIEW_TAGS are offered, and each chip toggles
                // its code in or out of the list.
                REVIEW_TAGS.take(3).forEach { tag ->
                    FilterChip(
                        selected = tag.code in selectedTags,
                        onClick = { if (tag.code in selectedTags) selectedTags.remove(tag.code) else selectedTags.add(tag.code) },
                        label = { Text(tag.label, fontSize = 11.sp) }
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Skipping only marks the zone as dismissed and sends nothing.
                TextButton(onClick = onSkip, content = ComposableSingletonsMapScreenKt.skipLabel)
                Button(
                    onClick = {
                        scope.launch {
                            try {
                                // Saved as a review with zero wait, no comment and only the chosen
                                // tags. A blank restaurantId is sent as null, leaving the name as
                                // the only identifier in the request.
                                val res = ApiClient.api.createRestaurantReview(
                                    CreateRestaurantReviewRequest(
                                        restaurantId = zone.restaurantId.ifBlank { null },
                                        restaurantName = zone.restaurantName,
                                        waitingMinutesObserved = 0,
                                        comment = "",
                                        tags = selectedTags.toList()
                                    )
                                )
                                // onSaved runs only on a successful response. An unsuccessful one
                                // leaves the prompt open with no message, and a thrown error shows
                                // a toast.
                                if (res.isSuccessful) onSaved()
                            } catch (e: Exception) {
                                Toast.makeText(context, "Erro de rede ao salvar avisos.", Toast.LENGTH_SHORT).show()
                            }
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = NeonGreen),
                    content = ComposableSingletonsMapScreenKt.saveWarningsLabel
                )
            }
        }
    }
}
