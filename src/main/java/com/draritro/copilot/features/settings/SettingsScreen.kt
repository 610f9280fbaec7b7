/*
 * Builds the settings screen as four sub-tabs whose editable values live in Compose state, seeded
 * once from a single shared-preferences file. The vehicle tab hands off entirely to VehicleScreen.
 * The blocks tab and the AI-rules tab edit blocked-place lists and numeric text fields, and both
 * call one local routine, saveAll. saveAll writes every field from every tab back to the
 * preferences, then launches saveAllSettingsTask, which passes the numeric rules to
 * saveAllSettings and shows the message it publishes. The system tab passes its state holders
 * and the preferences handle to per-section composables, and the public tiles further down are the
 * selectable options those sections draw.
 */
package com.draritro.copilot.features.settings

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Store
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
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
import com.draritro.copilot.engine.service.RadarForegroundService
import com.draritro.copilot.features.map.ReportWrongLocationDialog
import com.draritro.copilot.features.vehicle.VehicleScreen
import kotlinx.coroutines.launch

/**
 * Both permission callbacks default to no-ops. This screen never requests a permission itself; it
 * only forwards the caller's actions to SupportCardContent on the system tab.
 */
@Composable
fun SettingsScreen(
    onOverlayPermission: () -> Unit = {},
    onAccessibilityPermission: () -> Unit = {},
    onLogout: () -> Unit = {},
    onOpenAccountModal: () -> Unit = {}
) {
    val context = LocalContext.current
    // Coroutines launched from this scope are cancelled when SettingsScreen leaves the
    // composition. saveAll uses it to run the remote save without blocking the click handler.
    val scope = rememberCoroutineScope()

    // 1. Preferências Locais Compartilhadas
    val prefs = remember {
        // remember keeps one SharedPreferences handle across recompositions. Every key read or
        // written in this file goes through this one private file.
        context.getSharedPreferences("delivery_helper_prefs", Context.MODE_PRIVATE)
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // The chosen sub-tab is plain remembered state and is never stored. The screen opens on MOTO
    // each time it enters the composition.
    var selectedSubTab by remember { mutableStateOf(SettingsSubTab.MOTO) }

    // Estado inicial lido das SharedPreferences locais
    val initialMinValPerKm = prefs.getString("min_val_per_km", "1.80") ?: "1.80"
    val initialMinDeliveryVal = prefs.getString("min_delivery_val", "8.00") ?: "8.00"
    val initialTargetHourly = prefs.getString("target_hourly", "30.00") ?: "30.00"
    val initialMinProfit = prefs.getString("min_profit", "5.00") ?: "5.00"
    val initialMaxDistance = prefs.getString("max_distance", "15.0") ?: "15.0"
    val initialMaxTime = prefs.getString("max_time_minutes", "40") ?: "40"
    val initialConsiderPickup = prefs.getBoolean("consider_pickup", true)
    val initialConsiderReturn = prefs.getBoolean("consider_return", true)

    // The initial strings above are re-read from prefs on every recomposition, but remember uses
    // them only on the first one. Later changes to the stored values do not reach these holders
    // until the screen leaves and re-enters the composition. The holders keep the text exactly as
    // typed, so they hold strings, not parsed numbers.
    val minValPerKm = remember { mutableStateOf(initialMinValPerKm) }
    val minDeliveryVal = remember { mutableStateOf(initialMinDeliveryVal) }
    val targetHourly = remember { mutableStateOf(initialTargetHourly) }
    val minProfit = remember { mutableStateOf(initialMinProfit) }
    val maxDistance = remember { mutableStateOf(initialMaxDistance) }
    val maxTimeMinutes = remember { mutableStateOf(initialMaxTime) }
    val considerPickup = remember { mutableStateOf(initialConsiderPickup) }
    val considerReturn = remember { mutableStateOf(initialConsiderReturn) }

    // This paused flag is read once here and refreshed afterwards only by the lifecycle observer
    // below.
    val isRadarTemporarilyPaused = remember { mutableStateOf(RadarForegroundService.isPaused(context)) }
    
    // The effect is keyed on lifecycleOwner, so if the owner changes the old observer is removed
    // and a new one added. ON_RESUME re-reads the service's paused flag, because it may have
    // changed while this screen was in the background. onDispose removes the observer so it cannot
    // keep writing into state that has left the composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                isRadarTemporarilyPaused.value = RadarForegroundService.isPaused(context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    val showCloseAppConfirmationDialog = remember { mutableStateOf(false) }
    val isReportIssueOpen = remember { mutableStateOf(false) }
    val isReportLocationOpen = remember { mutableStateOf(false) }

    // The legacy neighborhoods key is used only when the destinations key is absent entirely. A
    // stored empty destinations string yields an empty list and does not fall back. saveAll always
    // writes both keys with the same text, so once a save has run the fallback is never reached.
    val initialDestinations = prefs.getString("blocked_destinations_str", null) 
        ?: (prefs.getString("blocked_neighborhoods_str", "") ?: "")
    val blockedDestinations = remember {
        val list = mutableStateListOf<String>()
        // Entries are split on commas, trimmed, and stripped of blanks. For example, "Centro,
        // ,Vila Nova " becomes ["Centro", "Vila Nova"]. Duplicates are kept, and an entry cannot
        // itself contain a comma because the comma is the separator.
        list.addAll(initialDestinations.split(",").map { it.trim() }.filter { it.isNotEmpty() })
        list
    }
    val destinationInput = remember { mutableStateOf("") }

    // Origins and restaurants have no legacy key. A missing key gives an empty string, which
    // parses to an empty list the same way as above.
    val initialOrigins = prefs.getString("blocked_origins_str", "") ?: ""
    val blockedOrigins = remember {
        val list = mutableStateListOf<String>()
        list.addAll(initialOrigins.split(",").map { it.trim() }.filter { it.isNotEmpty() })
        list
    }
    val originInput = remember { mutableStateOf("") }

    val initialRestaurants = prefs.getString("blocked_restaurants_str", "") ?: ""
    val blockedRestaurants = remember {
        val list = mutableStateListOf<String>()
        list.addAll(initialRestaurants.split(",").map { it.trim() }.filter { it.isNotEmpty() })
        list
    }
    val restaurantInput = remember { mutableStateOf("") }

    // Integer settings with their defaults when the key is absent: strategy 2, overlay style 2,
    // theme id 1, overlay duration 15 seconds. They are held as MutableIntState so reads and
    // writes go through intValue without boxing.
    val selectedStrategy = remember { mutableIntStateOf(prefs.getInt("strategy", 2)) }
    val overlayStyle = remember { mutableIntStateOf(prefs.getInt("overlay_style", 2)) }
    val appTheme = remember { mutableIntStateOf(prefs.getInt("app_theme_id", 1)) }
    val overlayDuration = remember { mutableIntStateOf(prefs.getInt("overlay_duration_seconds", 15)) }
    val autoWaitTimerEnabled = remember { mutableStateOf(prefs.getBoolean("auto_wait_timer_enabled", true)) }
    
    // Per-app module toggles. Each one is on when its key has never been stored.
    val moduleKeetaEnabled = remember { mutableStateOf(prefs.getBoolean("module_keeta_enabled", true)) }
    val moduleIfoodEnabled = remember { mutableStateOf(prefs.getBoolean("module_ifood_enabled", true)) }
    val module99foodEnabled = remember { mutableStateOf(prefs.getBoolean("module_99food_enabled", true)) }
    
    // Voice and quick-rating feature flags. The voice verdict defaults to on, good-offers-only
    // voice defaults to off, and kitchen quick rating defaults to on.
    val featureVoiceVerdict = remember { mutableStateOf(prefs.getBoolean("feature_voice_verdict", true)) }
    val voiceOnlyGood = remember { mutableStateOf(prefs.getBoolean("voice_only_good_offers", false)) }
    val featureKitchenQuickRating = remember { mutableStateOf(prefs.getBoolean("feature_kitchen_quick_rating", true)) }

    // A null savingStatus hides the status line under the save buttons. isSaving is set true by
    // saveAll and cleared only by saveAllSettingsTask once the remote call returns.
    val savingStatus = remember { mutableStateOf<String?>(null) }
    val isSaving = remember { mutableStateOf(false) }

    val fuelConsumptionStr = prefs.getString("fuel_consumption", "35.0") ?: "35.0"
    val fuelPriceStr = prefs.getString("fuel_price", "5.89") ?: "5.89"
    val maintCostStr = prefs.getString("maint_cost", "0.08") ?: "0.08"
    val tireCostStr = prefs.getString("tire_cost", "0.04") ?: "0.04"

    // Commas are accepted as decimal separators, and unparseable text falls back to the default.
    // With the defaults, 5.89 / 35.0 ≈ 0.1683 is the fuel cost per km. Adding maintenance 0.08 and
    // tires 0.04 gives costPerKm ≈ 0.2883. A consumption of zero or less drops the fuel term,
    // leaving 0.08 + 0.04 = 0.12. The value is recomputed from the stored strings on every
    // recomposition.
    val consumption = fuelConsumptionStr.replace(",", ".").toDoubleOrNull() ?: 35.0
    val price = fuelPriceStr.replace(",", ".").toDoubleOrNull() ?: 5.89
    val maint = maintCostStr.replace(",", ".").toDoubleOrNull() ?: 0.08
    val tires = tireCostStr.replace(",", ".").toDoubleOrNull() ?: 0.04
    val costPerKm = (if (consumption > 0) price / consumption else 0.0) + maint + tires

    // Função que realiza a gravação centralizada de todas as listas e toggles simultaneamente
    fun saveAll() {
        // saveAll persists the fields of all tabs, whichever tab's button called it, because all
        // state is hoisted here. The status text is set first so the UI shows progress before any
        // writing happens. "Salvando configurações..." contains neither success keyword, so it is
        // shown in the warning colour.
        isSaving.value = true
        savingStatus.value = "Salvando configurações..."

        // Lists are joined with ", ". This round-trips through the split/trim/filter parsing used
        // when the screen loads.
        val finalDestinationsStr = blockedDestinations.joinToString(", ")
        val finalOriginsStr = blockedOrigins.joinToString(", ")
        val finalRestaurantsStr = blockedRestaurants.joinToString(", ")

        // A single editor batches every key, so all of them are committed together by the one
        // apply() at the end.
        prefs.edit().apply {
            putString("min_val_per_km", minValPerKm.value)
            putString("min_delivery_val", minDeliveryVal.value)
            putString("target_hourly", targetHourly.value)
            putString("min_profit", minProfit.value)
            putString("max_distance", maxDistance.value)
            putString("max_time_minutes", maxTimeMinutes.value)
            putBoolean("consider_pickup", considerPickup.value)
            putBoolean("consider_return", considerReturn.value)
            
            // Persistência de Bloqueios
            putString("blocked_destinations_str", finalDestinationsStr)
            putString("blocked_origins_str", finalOriginsStr)
            // Grava também a chave antiga de bairros, lida como alternativa ao carregar
            putString("blocked_neighborhoods_str", finalDestinationsStr)
            putString("blocked_restaurants_str", finalRestaurantsStr)
            
            // Persistência das preferências da interface
            putInt("strategy", selectedStrategy.intValue)
            putInt("overlay_style", overlayStyle.intValue)
            putInt("overlay_duration_seconds", overlayDuration.intValue)
            putBoolean("auto_wait_timer_enabled", autoWaitTimerEnabled.value)
            putBoolean("module_keeta_enabled", moduleKeetaEnabled.value)
            putBoolean("module_ifood_enabled", moduleIfoodEnabled.value)
            putBoolean("module_99food_enabled", module99foodEnabled.value)
            putBoolean("feature_voice_verdict", featureVoiceVerdict.value)
            putBoolean("voice_only_good_offers", voiceOnlyGood.value)
            putBoolean("feature_kitchen_quick_rating", featureKitchenQuickRating.value)
            
            // apply() updates the in-memory preferences immediately and writes to disk in the
            // background. Any reader of this file sees the new values before the remote save even
            // starts.
            apply()
        }

        // The remote save runs after the local write. costPerKm is passed as a number from the
        // latest composition. The other settings are passed as state holders and read inside the
        // task when it runs.
        scope.launch {
            saveAllSettingsTask(
                costPerKm,
                selectedStrategy,
                minValPerKm,
                minDeliveryVal,
                maxDistance,
                targetHourly,
                considerPickup,
                considerReturn,
                maxTimeMinutes,
                minProfit,
                savingStatus,
                isSaving
            )
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DarkBackground)
    ) {
        // --- ABAS NO HEADER ---
        Surface(
            color = DarkSurface,
            border = BorderStroke(1.dp, DarkBorderSubtle)
        ) {
            // Switching tabs only changes selectedSubTab. All edited state lives above this point,
            // so unsaved edits survive a switch. Each tab's scroll state, however, is remembered
            // inside its when branch and resets when that branch leaves the composition.
            SettingsTabs(selected = selectedSubTab, onSelect = { selectedSubTab = it })
        }

        when (selectedSubTab) {
            SettingsSubTab.MOTO -> {
                // The vehicle tab is self-contained. Nothing shown on it goes through saveAll
                // here, although costPerKm above is derived from the fuel and cost keys.
                VehicleScreen()
            }
            SettingsSubTab.BLOQUEIOS -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp)
                ) {
                    // --- 1. BLOQUEIO DE DESTINOS ---
                    SettingsSectionCard(title = "Filtro de Destinos Bloqueados (Entrega / Cliente)", icon = Icons.Default.Block) {
                        // The SnapshotStateList itself is passed down, so additions and removals
                        // made by the section change the same list saveAll joins and stores. The
                        // input holder keeps the pending text across tab switches.
                        BlockedDestinationsContent(
                            list = blockedDestinations,
                            inputValue = destinationInput
                        )
                    }

                    Spacer(Modifier.height(14.dp))

                    // --- 2. BLOQUEIO DE ORIGENS ---
                    SettingsSectionCard(title = "Filtro de Origens Bloqueadas (Coleta / Loja)", icon = Icons.Default.Navigation) {
                        BlockedOriginsContent(
                            list = blockedOrigins,
                            inputValue = originInput
                        )
                    }

                    Spacer(Modifier.height(14.dp))

                    // --- 3. BLOQUEIO DE LOJAS ---
                    SettingsSectionCard(title = "Lojas e Restaurantes Bloqueados (Coleta)", icon = Icons.Default.Store) {
                        BlockedRestaurantsContent(
                            list = blockedRestaurants,
                            inputValue = restaurantInput
                        )
                    }

                    Spacer(modifier = Modifier.height(18.dp))

                    // BOTAO DE SALVAMENTO CENTRALIZADO FINAL
                    Button(
                        onClick = { saveAll() },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = NeonGreen)
                    ) {
                        // The label receives isSaving, which stays true from the click until
                        // saveAllSettingsTask finishes.
                        SettingsSaveButtonContent(isSaving).invoke(this)
                    }

                    if (savingStatus.value != null) {
                        Spacer(modifier = Modifier.height(10.dp))
                        // Success is detected by case-insensitive keywords in the returned
                        // message. A message containing "sucesso" or "salvas" turns green; any
                        // other text, including the in-progress message, is shown in amber.
                        val isSuccess = (savingStatus.value?.contains("sucesso", true) ?: false) || (savingStatus.value?.contains("salvas", true) ?: false)
                        Text(
                            text = savingStatus.value ?: "",
                            color = if (isSuccess) NeonGreen else AmberWarning,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                            modifier = Modifier.align(Alignment.CenterHorizontally)
                        )
                    }

                    Spacer(modifier = Modifier.height(24.dp))
                }
            }
            SettingsSubTab.REGRAS_IA -> {
                // This tab mirrors the blocks tab's layout and save button. Its sections write
                // straight into the hoisted holders that saveAll and saveAllSettingsTask read.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp)
                ) {
                    // --- 1. ESTRATÉGIA DE OFERTAS ---
                    SettingsSectionCard(title = "Como você prefere escolher corridas", icon = Icons.Default.Speed) {
                        // StrategyContent receives the MutableIntState itself. The selection it
                        // makes is what saveAll stores under "strategy" and forwards to the remote
                        // save.
                        SettingsStrategyRow(selectedStrategy).invoke()
                    }

                    Spacer(modifier = Modifier.height(14.dp))

                    // --- 2. VALORES MÍNIMOS ---
                    SettingsSectionCard(title = "Valores e Ganhos Mínimos", icon = Icons.Default.AttachMoney) {
                        // These four text holders are stored as typed and also forwarded to the
                        // remote save. Values such as "1,80" reach both unchanged.
                        SettingsInputFields(minValPerKm, minDeliveryVal, targetHourly, minProfit).invoke()
                    }

                    Spacer(modifier = Modifier.height(14.dp))

                    // --- 3. DISTÂNCIA E TEMPO ---
                    SettingsSectionCard(title = "Limites de Distância e Tempo", icon = Icons.Default.Navigation) {
                        // Distance and time stay strings; the two consider flags are booleans. All
                        // four are saved locally and forwarded to saveAllSettingsTask.
                        DistanceTimeLimitsContent(
                            maxDistanceState = maxDistance,
                            maxTimeMinutesState = maxTimeMinutes,
                            considerPickupState = considerPickup,
                            considerReturnState = considerReturn
                        )
                    }

                    Spacer(modifier = Modifier.height(18.dp))

                    // BOTAO DE SALVAMENTO CENTRALIZADO FINAL
                    Button(
                        onClick = { saveAll() },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = NeonGreen)
                    ) {
                        SettingsSaveButtonContent(isSaving).invoke(this)
                    }

                    if (savingStatus.value != null) {
                        Spacer(modifier = Modifier.height(10.dp))
                        val isSuccess = (savingStatus.value?.contains("sucesso", true) ?: false) || (savingStatus.value?.contains("salvas", true) ?: false)
                        Text(
                            text = savingStatus.value ?: "",
                            color = if (isSuccess) NeonGreen else AmberWarning,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                            modifier = Modifier.align(Alignment.CenterHorizontally)
                        )
                    }

                    Spacer(modifier = Modifier.height(24.dp))
                }
            }
            SettingsSubTab.HUD_SISTEMA -> {
                // The system tab has no save button. Its sections get the preferences handle
                // together with their state holders. saveAll, triggered from the other tabs, also
                // writes overlay style, overlay duration, auto wait timer, module and voice keys
                // from these same holders.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp)
                ) {
                    // --- 1. APLICATIVOS MONITORADOS ---
                    SettingsSectionCard(title = "Aplicativos Monitorados", icon = Icons.Default.Tune) {
                        // The Keeta and iFood modules' state holders, with the preferences handle.
                        KeetaModuleContent(moduleKeetaEnabled, prefs, moduleIfoodEnabled).invoke()
                    }

                    Spacer(modifier = Modifier.height(14.dp))

                    // --- 2. AVISOS DE VOZ ---
                    SettingsSectionCard(title = "Avisos na Pilotagem", icon = Icons.Default.Speed) {
                        // The context is passed along with the three voice and rating holders and
                        // the preferences handle.
                        AlertsContent(
                            verdictState = featureVoiceVerdict,
                            prefs = prefs,
                            voiceGoodState = voiceOnlyGood,
                            context = context,
                            quickRatingState = featureKitchenQuickRating
                        )
                    }

                    Spacer(modifier = Modifier.height(14.dp))

                    // --- 3. ESTILO DE JANELA ---
                    SettingsSectionCard(title = "Formato do Card na Tela", icon = Icons.Default.Dashboard) {
                        OverlayStyleContent(overlayStyle, prefs).invoke()
                    }

                    Spacer(modifier = Modifier.height(14.dp))

                    // --- 4. TEMPO DA JANELA ---
                    SettingsSectionCard(title = "Tempo do Card na Tela", icon = Icons.Default.Timer) {
                        // The duration and auto-wait holders passed here are the ones saveAll
                        // writes under overlay_duration_seconds and auto_wait_timer_enabled.
                        CardTimerContent(
                            selectedDurationState = overlayDuration,
                            prefs = prefs,
                            autoWaitState = autoWaitTimerEnabled
                        )
                    }

                    Spacer(modifier = Modifier.height(14.dp))

                    // --- 5. TEMA DO APP ---
                    SettingsSectionCard(title = "Tema Visual do Aplicativo", icon = Icons.Default.Palette) {
                        // The theme holder is passed with prefs and context. saveAll does not
                        // include app_theme_id among the keys it writes.
                        ThemeSelectionContent(appTheme, prefs, context).invoke()
                    }

                    // --- 6. RELATAR PROBLEMA E SUGESTÃO ---
                    SettingsSectionCard(title = "Suporte, Relatos & Sugestões", icon = Icons.Default.BugReport) {
                        // The section only toggles the two open flags. The dialogs they control
                        // are composed at the end of SettingsScreen, outside this scrolling
                        // column.
                        ReportButtonsContent(isReportIssueOpen, isReportLocationOpen).invoke()
                    }

                    Spacer(modifier = Modifier.height(14.dp))

                    // This card repeats SettingsSectionCard's clip, border and colour but has no
                    // title row, and hosts the permission actions passed into SettingsScreen.
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .border(1.dp, DarkCard, RoundedCornerShape(14.dp)),
                        colors = CardDefaults.cardColors(containerColor = DarkSurface)
                    ) {
                        SupportCardContent(
                            context = context,
                            onAccessibilityPermission = onAccessibilityPermission,
                            onOverlayPermission = onOverlayPermission
                        )
                    }

                    Spacer(modifier = Modifier.height(14.dp))

                    // Conta: abre o modal de conta e encerra a sessão
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = DarkSurface)
                    ) {
                        SettingsAccountCard(context = context, onOpenAccount = onOpenAccountModal, onLogout = onLogout)
                    }

                    Spacer(modifier = Modifier.height(14.dp))

                    OutlinedButton(
                        onClick = { showCloseAppConfirmationDialog.value = true },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = RedDanger)
                    ) {
                        Text("Fechar o App Completamente", fontWeight = FontWeight.Bold)
                    }

                    Spacer(modifier = Modifier.height(24.dp))
                }
            }
        }
    }

    // --- MODAL DE CONFIRMAÇÃO PARA FECHAR APP COMPLETAMENTE ---
    if (showCloseAppConfirmationDialog.value) {
        // Tapping outside or pressing back clears the flag. Both buttons receive the same state
        // holder so either one can close the dialog.
        AlertDialog(
            onDismissRequest = { showCloseAppConfirmationDialog.value = false },
            title = { SettingsDialogTitle() },
            text = { SettingsDialogText() },
            containerColor = DarkSurface,
            confirmButton = {
                CloseAppButton(context = context, showCloseAppDialog = showCloseAppConfirmationDialog)
            },
            dismissButton = {
                CloseAppTextButton(showCloseAppDialog = showCloseAppConfirmationDialog)
            }
        )
    }

    // --- TELA / MODAL DE RELATAR PROBLEMA ---
    ReportGeneralIssueDialog(
        isOpen = isReportIssueOpen.value,
        onDismiss = { isReportIssueOpen.value = false },
        onConfirmSuccess = {
            isReportIssueOpen.value = false
        }
    )

    // --- MODAL RELATAR LOCALIZAÇÃO INCORRETA ---
    ReportWrongLocationDialog(
        show = isReportLocationOpen.value,
        restaurantName = "",
        onDismiss = { isReportLocationOpen.value = false },
        onReportSubmitted = {
            isReportLocationOpen.value = false
        }
    )
}

/**
 * Suspends until saveAllSettings (PUT api/v1/user/preferences) has published its message and
 * cleared the saving flag. The message is shown verbatim, and the caller colours it by keyword.
 */
private suspend fun saveAllSettingsTask(
    costPerKm: Double,
    selectedStrategy: MutableIntState,
    minValPerKm: MutableState<String>,
    minDeliveryVal: MutableState<String>,
    maxDistance: MutableState<String>,
    targetHourly: MutableState<String>,
    considerPickup: MutableState<Boolean>,
    considerReturn: MutableState<Boolean>,
    maxTimeMinutes: MutableState<String>,
    minProfit: MutableState<String>,
    savingStatus: MutableState<String?>,
    isSaving: MutableState<Boolean>
) {
    // Every state holder is read when saveAllSettings runs, not at click time. Edits made between
    // the click and that moment are the values sent. It publishes its message and clears isSaving.
    saveAllSettings(
        costPerKm,
        selectedStrategy,
        minValPerKm,
        minDeliveryVal,
        maxDistance,
        targetHourly,
        considerPickup,
        considerReturn,
        maxTimeMinutes,
        minProfit,
        savingStatus,
        isSaving
    )
}

// --- COMPOSABLES AUXILIARES DA UI DAS ESTRATÉGIAS E DURAÇÕES ---

@Composable
fun DurationOptionCard(
    title: String,
    subtitle: String,
    isSelected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Selected tiles get a translucent green fill, a green border and green title text; unselected
    // ones use the dark background with a card-coloured border.
    val bgColor = if (isSelected) NeonGreen.copy(alpha = 0.15f) else DarkBackground
    val borderColor = if (isSelected) NeonGreen else DarkCard
    val textColor = if (isSelected) NeonGreen else TextPrimary

    // The caller's modifier is applied first, so any size or weight it sets comes before the clip.
    // clickable is placed before padding, so the padded area is also tappable.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(bgColor)
            .border(
                width = if (isSelected) 1.5.dp else 1.dp,
                color = borderColor,
                shape = RoundedCornerShape(12.dp)
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // maxLines = 1 truncates long titles instead of growing the tile, which keeps tiles
            // placed side by side the same height.
            Text(
                text = title,
                color = textColor,
                fontWeight = FontWeight.Bold,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                maxLines = 1
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = subtitle,
                color = TextSecondary,
                fontSize = 10.sp,
                textAlign = TextAlign.Center,
                maxLines = 1
            )
        }
    }
}

/**
 * Differs from DurationOptionCard in filling the full width, aligning content to the top start,
 * and showing an "ATIVO" badge when selected. The subtitle has no line limit.
 */
@Composable
fun OverlayStyleSelectorCard(
    title: String,
    subtitle: String,
    isSelected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val bgColor = if (isSelected) NeonGreen.copy(alpha = 0.12f) else DarkBackground
    val borderColor = if (isSelected) NeonGreen else DarkCard
    val titleColor = if (isSelected) NeonGreen else TextPrimary

    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(bgColor)
            .border(
                width = if (isSelected) 1.5.dp else 1.dp,
                color = borderColor,
                shape = RoundedCornerShape(10.dp)
            )
            .clickable(onClick = onClick)
            .padding(12.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = title,
                    color = titleColor,
                    fontWeight = FontWeight.Bold,
                    fontSize = 13.sp
                )
                // The badge is the only change in layout between states. Everything else changes
                // only colour and border width.
                if (isSelected) {
                    Text(
                        text = "ATIVO",
                        color = NeonGreen,
                        fontWeight = FontWeight.Black,
                        fontSize = 10.sp
                    )
                }
            }
            Spacer(modifier = Modifier.height(2.dp))
            Text(
                text = subtitle,
                color = TextSecondary,
                fontSize = 11.sp
            )
        }
    }
}

// Auxiliares da UI
@Composable
private fun SettingsSectionCard(title: String, icon: ImageVector, content: @Composable () -> Unit) {
    // The clip and border use the same 14 dp shape, so the border follows the clipped corners.
    // Header and content layout are left to SettingsSectionCardContent.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .border(1.dp, DarkCard, RoundedCornerShape(14.dp)),
        colors = CardDefaults.cardColors(containerColor = DarkSurface)
    ) {
        SettingsSectionCardContent(content, icon, title)
    }
}

@Composable
internal fun OutlinedTextFieldCustom(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text
) {
    // singleLine keeps Enter from inserting line breaks. keyboardType only selects the soft
    // keyboard layout and does not reject characters, so numeric fields can still receive commas
    // or letters.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = { OutlinedTextFieldLabel(label) },
        keyboardOptions = KeyboardOptions(
            keyboardType = keyboardType
        ),
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = TextPrimary,
            unfocusedTextColor = TextPrimary,
            focusedBorderColor = CyanAccent,
            unfocusedBorderColor = TextSecondary.copy(alpha = 0.4f),
            focusedLabelColor = CyanAccent,
            unfocusedLabelColor = TextSecondary
        )
    )
}

/**
 * Same structure and colour rules as DurationOptionCard, with smaller 11 sp and 9 sp text so more
 * chips fit side by side in one row.
 */
@Composable
fun StrategyChip(
    title: String,
    subtitle: String,
    isSelected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val bgColor = if (isSelected) NeonGreen.copy(alpha = 0.15f) else DarkBackground
    val borderColor = if (isSelected) NeonGreen else DarkCard
    val textColor = if (isSelected) NeonGreen else TextPrimary

    Box(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(bgColor)
            .border(
                width = if (isSelected) 1.5.dp else 1.dp,
                color = borderColor,
                shape = RoundedCornerShape(12.dp)
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Titles are limited to one line. Text that does not fit is cut off rather than
            // wrapping.
            Text(
                text = title,
                color = textColor,
                fontWeight = FontWeight.Bold,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
                maxLines = 1
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = subtitle,
                color = TextSecondary,
                fontSize = 9.sp,
                textAlign = TextAlign.Center,
                maxLines = 1
            )
        }
    }
}
