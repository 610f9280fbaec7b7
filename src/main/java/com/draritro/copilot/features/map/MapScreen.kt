package com.draritro.copilot.features.map

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.util.Log
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.core.app.NotificationCompat
import com.draritro.copilot.MainActivity
import com.draritro.copilot.R
import com.draritro.copilot.engine.geo.LocationRouteService
import com.draritro.copilot.engine.lifecycle.AppDeliveryState
import com.draritro.copilot.network.ApiClient
import com.draritro.copilot.network.CourierMapItemDto
import com.draritro.copilot.network.RestaurantHotZoneDto
import com.google.gson.Gson
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val mapGson = Gson()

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
        val dist = FloatArray(1)
        Location.distanceBetween(myLat, myLng, placeLat, placeLng, dist)
        // distanceBetween writes metres into dist[0]; any coordinate equal to 0.0 counts as no fix
        // and skips this check.
        if (dist[0] <= 350f) return true
    }

    // 2. Fallback por Nome da Corrida
    if (deliveryState == AppDeliveryState.ARRIVED_AT_RESTAURANT && !restaurantName.isNullOrBlank()) {
        // Matching works in both directions, and an empty address is contained in any restaurant
        // name, so it matches here.
        if (address.contains(restaurantName, ignoreCase = true) ||
            restaurantName.contains(address, ignoreCase = true)
        ) {
            return true
        }
    }

    // 3. Fallback textual
    return if (placeName.isNotBlank()) {
        // placeName must be non-blank, but an empty address still matches through the second
        // contains.
        address.contains(placeName, ignoreCase = true) ||
            placeName.contains(address, ignoreCase = true)
    } else {
        false
    }
}

private fun refreshLocation(
    context: Context,
    myLat: MutableState<Double>,
    myLng: MutableState<Double>
) {
    // A null location leaves the previous coordinates, so the request uses the last known or
    // initial values.
    val loc = LocationRouteService.getLastKnownLocation(context)
    if (loc != null) {
        myLat.value = loc.latitude
        myLng.value = loc.longitude
    }
}

private fun sendSosNotification(
    context: Context,
    courierName: String,
    reason: String,
    details: String,
    distanceKm: Double
) {
    try {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        val channelId = "channel_delivery_sos_alert"

        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        // Every SOS alert shares request code 1001, so FLAG_UPDATE_CURRENT reuses one
        // PendingIntent for all of them.
        val pendingIntent = PendingIntent.getActivity(
            context,
            1001,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(context, channelId)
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

        // The id comes from the formatted first name, so a later alert for a courier with the same
        // first name replaces the earlier notification instead of stacking.
        notificationManager.notify(courierName.hashCode(), builder.build())
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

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
            refreshLocation(context, myLat, myLng)

            val response = ApiClient.api.getRadarMapData(myLat.value, myLng.value)

            if (response.isSuccessful) {
                val radarData = response.body()
                if (radarData != null) {
                    val safeCouriers = radarData.safeActiveCouriers
                    val safeZones = radarData.safeHotZones

                    // The lists are only replaced on a successful non-null body; on errors the
                    // previous data stays on screen.
                    couriers.clear()
                    couriers.addAll(safeCouriers)
                    hotZones.clear()
                    hotZones.addAll(safeZones)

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
                            // Converts metres to km, for example 2500 m becomes 2.5, which is
                            // compared against the 10 km radius.
                            val distKm = distFloat[0] / 1000.0
                            // Notifica se estiver num raio de até 10km e não tiver sido alertado localmente
                            if (distKm <= 10.0 && !notifiedSosIds.contains(sosCourier.id)) {
                                // The id is recorded before sending, so a failed notification is
                                // not retried on later refreshes; the set is passed in by the
                                // caller so it persists across calls.
                                notifiedSosIds.add(sosCourier.id)
                                sendSosNotification(
                                    context = context,
                                    courierName = formatFirstName(sosCourier.pilotDisplayName),
                                    reason = sosCourier.sosCategory ?: "Socorro",
                                    details = sosCourier.sosDescription ?: "",
                                    distanceKm = distKm
                                )
                            }
                        }

                    // evaluateJavascript must run on the WebView's thread, and the reference is
                    // read again inside because the WebView may be gone or replaced by the time
                    // the post runs.
                    webViewRef.value?.post {
                        webViewRef.value?.evaluateJavascript(
                            "if (window.renderRadarData) { window.renderRadarData($jsonCouriers, " +
                                "$jsonZones, ${myLat.value}, ${myLng.value}); } else { console.error('renderRadarData not defined'); }"
                        ) { result ->
                            Log.d("RadarMapWeb", "evaluateJavascript returned: $result")
                        }
                    }
                }
            } else {
                Log.w("RadarMapWeb", "getRadarMapData response not successful: ${response.code()}")
            }
        } catch (error: Exception) {
            Log.e("RadarMapWeb", "Error in fetchRadarData", error)
            error.printStackTrace()
        } finally {
            // Runs on success, on an unsuccessful response and on an exception, so the loading
            // flag is always cleared.
            isLoadingData.value = false
        }
    }
}
