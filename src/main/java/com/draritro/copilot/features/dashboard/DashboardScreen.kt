/*
 * Builds the home screen from remembered state holders that a lifecycle observer refills each time
 * the screen resumes, then lays them out in one LazyColumn: the radar hero card, the day's
 * summary, and one card per recent offer. Each refresh ends by stamping lastUpdated, which is the
 * key that makes the telemetry snapshot be read again; resetting the shift stamps it too. Offer
 * cards add block entries to delivery_helper_prefs, either through blockOriginNeighborhood and
 * blockDestinationNeighborhood, which receive the card's dialog holders, or through the dialog's
 * own call to saveBlockEntry. The shift receipt is computed from the same telemetry and the
 * vehicle cost settings while its dialog is shown.
 */
package com.draritro.copilot.features.dashboard

import android.content.Context
import android.content.SharedPreferences
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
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
import com.draritro.copilot.engine.capture.AccessibilityHelper
import com.draritro.copilot.engine.geo.LocationRouteService
import com.draritro.copilot.engine.lifecycle.AppDeliveryState
import com.draritro.copilot.engine.lifecycle.DeliveryStateMachine
import com.draritro.copilot.engine.service.RadarForegroundService
import com.draritro.copilot.engine.telemetry.LocalTelemetryManager
import com.draritro.copilot.network.SessionManager
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Início: the radar card, today's figures from the engine's local telemetry, the recent offers with
 * their block actions and the shift's receipt. Everything is read again whenever the screen
 * resumes.
 */
@Composable
fun DashboardScreen(onOpenAccount: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Remembered so the preferences lookup runs once per composition, not on every recomposition.
    val prefs = remember { context.getSharedPreferences("delivery_helper_prefs", Context.MODE_PRIVATE) }

    val radarPaused = remember { mutableStateOf(false) }
    val accessibilityEnabled = remember { mutableStateOf(false) }
    val overlayGranted = remember { mutableStateOf(false) }
    val gpsGranted = remember { mutableStateOf(false) }
    // Starts as true, so isAllReady stays false until the first refresh confirms that the app is
    // exempt from battery optimisation.
    val batteryOptimized = remember { mutableStateOf(true) }
    // These two start at true, which is also the default used when the refresh reads their keys,
    // so the switches do not flip on first resume when the keys are absent.
    val autoWaitTimerEnabled = remember { mutableStateOf(true) }
    val voiceEnabled = remember { mutableStateOf(true) }
    val liveState = remember { mutableStateOf(AppDeliveryState.IDLE) }
    val liveStore = remember { mutableStateOf<String?>(null) }
    val liveCode = remember { mutableStateOf<String?>(null) }
    val liveAddress = remember { mutableStateOf<String?>(null) }
    val liveValue = remember { mutableDoubleStateOf(0.0) }
    val pendingCount = remember { mutableIntStateOf(0) }
    val stageCount = remember { mutableIntStateOf(0) }
    val locationFixed = remember { mutableStateOf(false) }
    // Null until the first refresh. The telemetry read below is keyed on it, so every new stamp
    // forces a fresh snapshot.
    val lastUpdated = remember { mutableStateOf<Long?>(null) }
    val refreshing = remember { mutableStateOf(false) }
    val showShiftSummary = remember { mutableStateOf(false) }

    // Any single grant counts. For example, allowing only coarse location while refusing fine
    // location still marks GPS as granted.
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result -> gpsGranted.value = result.values.any { it } }

    // Keyed on lifecycleOwner, so a new owner causes the observer to be registered again on the
    // new lifecycle.
    DisposableEffect(lifecycleOwner) {
        DashboardScreenEffectLambda(
            lifecycleOwner, context, radarPaused, accessibilityEnabled, overlayGranted, gpsGranted,
            batteryOptimized, prefs, autoWaitTimerEnabled, voiceEnabled, liveState, liveStore, liveCode,
            pendingCount, stageCount, liveValue, liveAddress, locationFixed, lastUpdated, scope, refreshing
        ).invoke(this)
    }

    // Read again on every resume (lastUpdated) and after a shift reset.
    val telemetry = remember(lastUpdated.value) { LocalTelemetryManager.getTelemetry(context) }
    // All four are required. Battery must be exempt from optimisation, which is why its flag is
    // negated.
    val isAllReady = accessibilityEnabled.value && overlayGranted.value && gpsGranted.value && !batteryOptimized.value
    val heroCard = DashboardScreenItemContent(
        isAllReady, prefs, radarPaused, accessibilityEnabled, overlayGranted, autoWaitTimerEnabled,
        voiceEnabled, gpsGranted, batteryOptimized, liveState, liveStore, liveCode, liveAddress,
        liveValue, context, locationPermissionLauncher
    )
    // Typed as List<Any?>, and the key lambda below casts each element back to OfferHistoryItem to
    // read its id.
    val offers: List<Any?> = telemetry.recentOffers
    val offerContent = OfferHistoryItemContent(offers)
    val keyAt = ItemKeyAt({ (it as OfferHistoryItem).id }, offers)

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(DarkBackground).padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        // The hero card is built above from the current state values and only invoked here inside
        // the item's scope.
        item { heroCard(this) }
        item {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = DarkSurface),
                border = BorderStroke(1.dp, DarkBorderSubtle)
            ) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Resumo de Hoje", color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text("Ganhos reais: ${brl(telemetry.realEarningsToday)}", color = NeonGreen, fontSize = 18.sp, fontWeight = FontWeight.Black)
                    Text("Entregas concluídas: ${telemetry.completedDeliveriesCount}", color = TextPrimary, fontSize = 13.sp)
                    Text(
                        "Ofertas analisadas: ${telemetry.totalAnalyzedToday} • Boas ${telemetry.goodOffersToday} • Atenção ${telemetry.warningOffersToday} • Ruins ${telemetry.badOffersToday}",
                        color = TextSecondary,
                        fontSize = 12.sp
                    )
                    Text(
                        "Potencial: ${brl(telemetry.potentialEarningsToday)} • Média ${brl(telemetry.averageValuePerKmToday)}/km • Qualidade ${telemetry.qualityPercentage}%",
                        color = TextSecondary,
                        fontSize = 12.sp
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(
                            onClick = { showShiftSummary.value = true },
                            colors = ButtonDefaults.buttonColors(containerColor = NeonGreen)
                        ) { Text("Fechar Turno", color = Color.Black, fontWeight = FontWeight.Bold) }
                        OutlinedButton(onClick = onOpenAccount) { Text("Minha Conta", color = CyanAccent) }
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
        }
        item { Text("Ofertas Recentes", color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 8.dp)) }
        // The empty message is an extra item; with no offers the items call below adds nothing.
        if (offers.isEmpty()) {
            item { Text("Nenhuma oferta analisada ainda.", color = TextSecondary, fontSize = 12.sp) }
        }
        // Keying by offer id means each OfferHistoryCard keeps its remembered blocked flags when
        // new offers shift the list. The index fallback applies only when keyAt yields null.
        items(
            count = offers.size,
            key = { index -> keyAt(index) ?: index },
            contentType = ItemContentTypeAt(NoItemKey, offers),
            itemContent = { index -> offerContent(this, index) }
        )
    }

    // The receipt is rebuilt from the current telemetry on each recomposition while the dialog is
    // open. A reset clears the shift and stamps lastUpdated, so the summary card reads the cleared
    // figures at once.
    if (showShiftSummary.value) {
        ShiftSummaryDialog(
            data = buildShiftSummary(context, prefs),
            onDismiss = { showShiftSummary.value = false },
            onResetShift = {
                LocalTelemetryManager.clearShift(context)
                lastUpdated.value = System.currentTimeMillis()
                showShiftSummary.value = false
            }
        )
    }
}

/**
 * The resume effect: re-reads the permission and radar flags, the switches and the live delivery
 * (the state machine first, the active_* preferences when it knows nothing) each time the screen
 * resumes.
 */
internal fun dashboardScreenEffect(
    lifecycleOwner: LifecycleOwner,
    context: Context,
    radarPaused: MutableState<Boolean>,
    accessibilityEnabled: MutableState<Boolean>,
    overlayGranted: MutableState<Boolean>,
    gpsGranted: MutableState<Boolean>,
    batteryOptimized: MutableState<Boolean>,
    preferences: SharedPreferences,
    autoWaitTimerEnabled: MutableState<Boolean>,
    voiceEnabled: MutableState<Boolean>,
    liveState: MutableState<AppDeliveryState>,
    liveStore: MutableState<String?>,
    liveCode: MutableState<String?>,
    pendingCount: MutableIntState,
    stageCount: MutableIntState,
    liveValue: MutableDoubleState,
    liveAddress: MutableState<String?>,
    locationFixed: MutableState<Boolean>,
    lastUpdated: MutableState<Long?>,
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    disposableEffectScope: DisposableEffectScope
): DisposableEffectResult {
    // Reacts only to ON_RESUME. Each resume launches its own coroutine in the composition's scope,
    // and refreshing stays true from its first line to its last.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            scope.launch {
                refreshing.value = true
                radarPaused.value = RadarForegroundService.isPaused(context)
                accessibilityEnabled.value = AccessibilityHelper.isAccessibilityServiceEnabled(context)
                overlayGranted.value = Settings.canDrawOverlays(context)
                gpsGranted.value = LocationRouteService.hasLocationPermission(context)
                val power = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
                // With no PowerManager, the comparison with true treats the app as still
                // optimised, which keeps isAllReady false.
                batteryOptimized.value = power?.isIgnoringBatteryOptimizations(context.packageName) != true
                locationFixed.value = LocationRouteService.getLastKnownLocation(context) != null
                autoWaitTimerEnabled.value = preferences.getBoolean("auto_wait_timer_enabled", true)
                voiceEnabled.value = preferences.getBoolean("feature_voice_verdict", true)

                // Each live field comes from the state machine first and falls back to the saved
                // preference only when that field is null. For example, a null store name shows
                // active_delivery_store.
                liveState.value = DeliveryStateMachine.globalState.value
                liveStore.value = DeliveryStateMachine.globalStoreName.value ?: preferences.getString("active_delivery_store", null)
                liveCode.value = DeliveryStateMachine.globalOrderCode.value ?: preferences.getString("last_delivery_code", null)
                liveAddress.value = DeliveryStateMachine.globalCustomerAddress.value ?: preferences.getString("active_customer_street", null)
                // If neither source has a value, the saved default of 0 shows an empty delivery
                // value.
                liveValue.doubleValue = DeliveryStateMachine.globalDeliveryValue.value
                    ?: preferences.getFloat("active_delivery_value", 0f).toDouble()
                // Orders of the current batch: how many it has and how many are still to deliver.
                stageCount.intValue = preferences.getInt("batch_total_orders", 1)
                // Both counts default to 1, so with no stored batch the screen reads as a single
                // order still to deliver.
                pendingCount.intValue = preferences.getInt("batch_remaining_orders", 1)
                // This stamp is what makes DashboardScreen read the telemetry again after every
                // resume.
                lastUpdated.value = System.currentTimeMillis()
                refreshing.value = false
            }
        }
    }
    // Adding an observer to a lifecycle that is already resumed delivers ON_RESUME to it straight
    // away, so the first refresh runs as soon as the effect starts.
    lifecycleOwner.lifecycle.addObserver(observer)
    // The returned result holds both the owner and the observer so that disposal can reach them.
    return LifecycleObserverDisposable(lifecycleOwner, observer)
}

/**
 * A recent offer with the actions that block its pickup or delivery neighbourhood. When the place
 * cannot be resolved, the edit-block dialog takes it by hand.
 */
@Composable
fun OfferHistoryCard(item: OfferHistoryItem) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs = remember { context.getSharedPreferences("delivery_helper_prefs", Context.MODE_PRIVATE) }
    // The block flags live only in this card's memory, not in prefs, so a freshly composed card
    // starts with both actions enabled again.
    val isOrigBlocked = remember { mutableStateOf(false) }
    val isDestBlocked = remember { mutableStateOf(false) }
    val editBlockTitle = remember { mutableStateOf("") }
    // The dialog's confirm treats type 2 as the origin; any other value marks the destination.
    val editBlockType = remember { mutableStateOf(0) }
    val editBlockValue = remember { mutableStateOf("") }
    val showEditBlockDialog = remember { mutableStateOf(false) }
    // For example, 85 shows green, 70 amber and 59 red.
    val scoreColor = when {
        item.score >= 80 -> NeonGreen
        item.score >= 60 -> AmberWarning
        else -> RedDanger
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = DarkCard),
        border = BorderStroke(1.dp, DarkBorderSubtle)
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${item.restaurant} → ${item.destination}", color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                Text("${item.score}/100", color = scoreColor, fontSize = 13.sp, fontWeight = FontWeight.Black)
            }
            Text("${item.value} • ${item.distance} • ${item.time}", color = TextSecondary, fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Once the origin flag is set, the button is disabled and its label changes, so
                // the same neighbourhood cannot be blocked again from this card.
                TextButton(enabled = !isOrigBlocked.value, onClick = {
                    scope.launch {
                        // Runs in a coroutine and receives the dialog holders and the blocked
                        // flag, so it can either set the flag itself or fill in and open the edit
                        // dialog.
                        blockOriginNeighborhood(context, item, prefs, editBlockTitle, editBlockType, editBlockValue, showEditBlockDialog, isOrigBlocked)
                    }
                }) { Text(if (isOrigBlocked.value) "Origem bloqueada" else "Bloquear origem", color = AmberWarning, fontSize = 12.sp) }
                TextButton(enabled = !isDestBlocked.value, onClick = {
                    scope.launch {
                        blockDestinationNeighborhood(context, item, prefs, editBlockTitle, editBlockType, editBlockValue, showEditBlockDialog, isDestBlocked)
                    }
                }) { Text(if (isDestBlocked.value) "Destino bloqueado" else "Bloquear destino", color = RedDanger, fontSize = 12.sp) }
            }
        }
    }

    if (showEditBlockDialog.value) {
        AlertDialog(
            onDismissRequest = { showEditBlockDialog.value = false },
            title = { Text(editBlockTitle.value, color = TextPrimary, fontSize = 15.sp) },
            text = {
                OutlinedTextField(
                    value = editBlockValue.value,
                    onValueChange = { editBlockValue.value = it },
                    placeholder = { EditBlockHintText(editBlockType)() },
                    singleLine = true
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        val entry = editBlockValue.value.trim()
                        if (entry.isNotEmpty()) {
                            // A blank or all-space entry saves nothing and leaves the dialog open.
                            saveBlockEntry(prefs, editBlockType.value, entry)
                            // Marks the matching action as done on this card only after the entry
                            // is stored.
                            if (editBlockType.value == 2) isOrigBlocked.value = true else isDestBlocked.value = true
                            showEditBlockDialog.value = false
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = NeonGreen)
                ) { Text("Bloquear", color = Color.Black, fontWeight = FontWeight.Bold) }
            },
            dismissButton = {
                TextButton(onClick = { showEditBlockDialog.value = false }) { Text("Cancelar", color = TextSecondary) }
            },
            containerColor = DarkSurface
        )
    }
}

/**
 * Appends an entry typed in a block dialog (the dashboard's and the history's) to the list the
 * engine reads for its kind: 1 a restaurant, 2 a pickup neighbourhood, 3 a delivery neighbourhood
 * (kept under both keys, as blockDestinationNeighborhood does).
 */
internal fun saveBlockEntry(prefs: SharedPreferences, type: Int, entry: String) {
    // For example, a current value of "Centro" plus the entry "Savassi" gives "Centro, Savassi",
    // and a blank current value gives just the entry. Nothing checks for duplicates, so repeating
    // an entry adds it again.
    fun append(current: String) = if (current.isBlank()) entry else "$current, $entry"
    when (type) {
        1 -> prefs.edit().putString("blocked_restaurants_str", append(prefs.getString("blocked_restaurants_str", "") ?: "")).apply()
        2 -> prefs.edit().putString("blocked_origins_str", append(prefs.getString("blocked_origins_str", "") ?: "")).apply()
        else -> {
            // Reads the destinations key first and falls back to the neighbourhoods key only when
            // the former was never written. Writing both afterwards keeps them equal.
            val current = prefs.getString("blocked_destinations_str", null) ?: prefs.getString("blocked_neighborhoods_str", "") ?: ""
            val updated = append(current)
            prefs.edit().putString("blocked_destinations_str", updated).putString("blocked_neighborhoods_str", updated).apply()
        }
    }
}

/**
 * The shift's receipt from the day's telemetry and the vehicle's cost per km (the same figure the
 * settings compute from the fuel and maintenance keys). The kilometres follow from the day's
 * earnings and R$/km, and the hourly rate counts half an hour a delivery.
 */
private fun buildShiftSummary(context: Context, prefs: SharedPreferences): ShiftSummaryData {
    val telemetry = LocalTelemetryManager.getTelemetry(context)
    // A comma decimal is accepted ("5,89" becomes 5.89). Text that does not parse falls back to
    // the same default the key lookup uses.
    val consumption = prefs.getString("fuel_consumption", "35.0")?.replace(",", ".")?.toDoubleOrNull() ?: 35.0
    val fuelPrice = prefs.getString("fuel_price", "5.89")?.replace(",", ".")?.toDoubleOrNull() ?: 5.89
    val maint = prefs.getString("maint_cost", "0.08")?.replace(",", ".")?.toDoubleOrNull() ?: 0.08
    val tires = prefs.getString("tire_cost", "0.04")?.replace(",", ".")?.toDoubleOrNull() ?: 0.04
    // With the defaults, 5.89 divided by 35 is about 0.168, plus 0.08 and 0.04, giving about 0.288
    // R$/km. A consumption of zero drops the fuel part instead of dividing by zero.
    val costPerKm = (if (consumption > 0) fuelPrice / consumption else 0.0) + maint + tires
    val gross = telemetry.realEarningsToday
    // For example, 120 earned at 2.4 R$/km gives 50 km, which costs about 14.42 at 0.288 and
    // leaves about 105.58 as clean profit. An average of zero gives zero km.
    val km = if (telemetry.averageValuePerKmToday > 0.0) gross / telemetry.averageValuePerKmToday else 0.0
    val bikeCost = km * costPerKm
    // For example, 6 deliveries count as 3 hours, so 120 earned reads as 40 per hour; with no
    // deliveries the rate is 0.
    val hours = telemetry.completedDeliveriesCount * 0.5
    return ShiftSummaryData(
        shiftDate = LocalTelemetryManager.getShiftDate(),
        totalDeliveries = telemetry.completedDeliveriesCount,
        grossEarned = gross,
        totalKmDriven = km,
        estimatedBikeCost = bikeCost,
        cleanProfit = gross - bikeCost,
        avgValuePerKm = telemetry.averageValuePerKmToday,
        avgHourlyRate = if (hours > 0) gross / hours else 0.0,
        driverName = SessionManager.getUserFullName(context)
    )
}

/**
 * Locale.US guarantees a dot to replace, so 1234.5 becomes "R$ 1234,50", with no thousands
 * separator.
 */
private fun brl(value: Double): String = "R$ " + String.format(Locale.US, "%.2f", value).replace(".", ",")
