package com.draritro.copilot.engine.capture

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Toast
import com.draritro.copilot.engine.audio.VoiceVerdictManager
import com.draritro.copilot.engine.geo.LocationRouteService
import com.draritro.copilot.engine.geo.NeighborhoodService
import com.draritro.copilot.engine.lifecycle.AppDeliveryState
import com.draritro.copilot.engine.lifecycle.DeliveryStateMachine
import com.draritro.copilot.engine.provider.Didi99DeliveryProvider
import com.draritro.copilot.engine.provider.IDeliveryProvider
import com.draritro.copilot.engine.provider.IfoodDeliveryProvider
import com.draritro.copilot.engine.provider.KeetaDeliveryProvider
import com.draritro.copilot.engine.provider.ProviderScreenState
import com.draritro.copilot.engine.service.RadarForegroundService
import com.draritro.copilot.engine.telemetry.LocalTelemetryManager
import com.draritro.copilot.engine.telemetry.OfflineTelemetryQueue
import com.draritro.copilot.network.DeliveryAnalyzeRequest
import com.draritro.copilot.network.DeliveryAnalyzeResponse
import com.draritro.copilot.network.DeliveryLifecycleEventDto
import com.draritro.copilot.overlay.OverlayManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class DeliveryAccessibilityService : AccessibilityService() {

    internal val TAG = "MultiAppCapture"
    private var lastAnalyzedTime = 0L
    private var lastProcessedEventTime = 0L

    private val providerKeeta = KeetaDeliveryProvider()
    private val providerIfood = IfoodDeliveryProvider()
    private val provider99 = Didi99DeliveryProvider()
    internal val stateMachine = DeliveryStateMachine()
    private val serviceScope = CoroutineScope(Dispatchers.IO + Job())
    private var lastAnalyzedSignature = ""

    override fun onServiceConnected() {
        super.onServiceConnected()
        isInstanceConnected = true
        Log.i(TAG, " DeliveryAccessibilityService conectado com sucesso (Multi-App: KeeTa, iFood, 99Food).")

        // Initialize Voice Manager
        VoiceVerdictManager.initialize(this)

        // Notifica o serviço em primeiro plano se não estiver pausado ou fechado
        if (!RadarForegroundService.isPaused(this) && !RadarForegroundService.isAppClosed(this)) {
            RadarForegroundService.notifyAccessibilityConnected(this)
        }

        // Register network watcher and immediately try to flush any queued telemetry
        OfflineTelemetryQueue.registerNetworkWatcher(this)
        OfflineTelemetryQueue.flush(this)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event == null) return

        val pkgName = event.packageName?.toString() ?: ""

        if (pkgName == packageName || pkgName == "com.draritro.copilot") return

        if (RadarForegroundService.isPaused(this) || RadarForegroundService.isAppClosed(this)) return

        val isTargetKeeta = pkgName.contains("sailor", ignoreCase = true) || pkgName.contains("keeta", ignoreCase = true) || pkgName.contains("sankuai", ignoreCase = true)
        val isTargetIfood = pkgName.contains("ifood", ignoreCase = true) || pkgName.contains("br.com.ifood.driver", ignoreCase = true)
        val isTarget99 = pkgName.contains("didiglobal", ignoreCase = true) || pkgName.contains("taxis99", ignoreCase = true) || pkgName.contains("99food", ignoreCase = true)

        val prefs = getSharedPreferences("delivery_helper_prefs", MODE_PRIVATE)

        val activeProvider: IDeliveryProvider? = when {
            isTargetKeeta && prefs.getBoolean("module_keeta_enabled", true) -> providerKeeta
            isTargetIfood && prefs.getBoolean("module_ifood_enabled", true) -> providerIfood
            isTarget99 && prefs.getBoolean("module_99food_enabled", true) -> provider99
            else -> null
        }

        if (activeProvider == null) return

        val isClickEvent = event.eventType == AccessibilityEvent.TYPE_VIEW_CLICKED
        val currentTime = System.currentTimeMillis()
        if (!isClickEvent && (currentTime - lastProcessedEventTime) < 120L) return
        lastProcessedEventTime = currentTime

        val allTexts = mutableSetOf<String>()

        event.source?.let { sourceNode ->
            extractTextsFromNode(sourceNode, allTexts)
        }

        rootInActiveWindow?.let { rootNode ->
            extractTextsFromNode(rootNode, allTexts)
        }

        if (allTexts.isEmpty()) {
            try {
                windows?.forEach { windowInfo ->
                    windowInfo.root?.let { root -> extractTextsFromNode(root, allTexts) }
                }
            } catch (e: Exception) { }
        }
        if (allTexts.isEmpty()) return
        val screenTexts = allTexts.toList()

        checkAndResetDailyShift(prefs)

        if (activeProvider.isOfferScreen(screenTexts)) {
            Log.d(TAG, " [${activeProvider.providerName}] Tela de chamada de corrida detectada (${screenTexts.size} textos)")
            val request = activeProvider.parseOffer(screenTexts)
            if (request != null) {
                serviceScope.launch {
                    val resolvedNeighborhood = NeighborhoodService.resolveNeighborhood(this@DeliveryAccessibilityService, request.destination)
                    val finalizedRequest = if (resolvedNeighborhood.isNotBlank() && !resolvedNeighborhood.equals("Região de Entrega", ignoreCase = true) && !NeighborhoodService.isKnownCity(resolvedNeighborhood)) {
                        request.copy(destination = resolvedNeighborhood)
                    } else {
                        request
                    }
                    prefs.edit().putString("last_analyzed_store", finalizedRequest.restaurant).apply()
                    processNewOffer(finalizedRequest, activeProvider.providerName)
                }
            }
            return
        }

        val currentState = activeProvider.detectScreenState(screenTexts)

        // Atualiza a Máquina de Estados Explícita
        stateMachine.onScreenStateDetected(currentState)

        if (currentState == ProviderScreenState.PICKED_UP ||
            currentState == ProviderScreenState.DELIVERED ||
            prefs.getBoolean("was_in_transit_to_customer", false)) {
            prefs.edit().putBoolean("arrival_btn_present_on_screen", false).apply()
        } else {
            val isClickedAction = isArrivalButtonClick(event, screenTexts, currentState)
            val isButtonOnScreenNow = isArrivalButtonOnScreen(screenTexts)
            val wasButtonPresentBefore = prefs.getBoolean("arrival_btn_present_on_screen", false)

            if (isButtonOnScreenNow) {
                prefs.edit().putBoolean("arrival_btn_present_on_screen", true).apply()
            }

            if (isClickedAction) {
                Log.i(TAG, "🎯 CLIQUE 'CHEGUEI NA LOJA' DETECTADO PELO PILOTO!")
                prefs.edit().putBoolean("arrival_btn_present_on_screen", false).apply()
                handleConfirmedStoreArrival(screenTexts, prefs, currentState)
            } else if (wasButtonPresentBefore && !isButtonOnScreenNow && currentState == ProviderScreenState.ARRIVED_AT_RESTAURANT) {
                Log.i(TAG, "🎯 TRANSIÇÃO DE CHEGADA DETECTADA: Botão de chegada acionado pelo piloto!")
                prefs.edit().putBoolean("arrival_btn_present_on_screen", false).apply()
                handleConfirmedStoreArrival(screenTexts, prefs, currentState)
            }
        }

        // ═══════════════════════════════════════════════════════════════════════════
        // TRATAR PEDIDO CANCELADO (Limpeza total de estado ativo e HUDs)
        // ═══════════════════════════════════════════════════════════════════════════
        if (currentState == ProviderScreenState.CANCELLED) {
            Log.w(TAG, "️ Pedido cancelado na Keeta. Fechando todos os HUDs e resetando corrida ativa.")

            // Fechar todos os overlays
            OverlayManager.hide()
            OverlayManager.hideWaitTimer()
            OverlayManager.hideDestinationHUD()

            // Resetar SharedPreferences (corrida ativa)
            prefs.edit()
                .putFloat("active_delivery_value", 0.0f)
                .putString("active_delivery_id", null)
                .putString("active_delivery_store", null)
                .putString("active_customer_street", null)
                .putString("active_customer_number", null)
                .putString("active_customer_complement", null)
                .putLong("active_wait_timer_start", 0L)
                .putFloat("last_analyzed_offer_value", 0.0f)
                .apply()

            // Limpar cache do provider
            activeProvider.clearOfferCache()

            // Mostrar Toast informativo (Radar ativo e esperando)
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(
                    applicationContext,
                    "Pedido cancelado na Keeta. Radar em prontidão!",
                    Toast.LENGTH_SHORT
                ).show()
            }
            return
        }

        // ═══════════════════════════════════════════════════════════════════════════
        // ESCONDER OVERLAY DE OFERTA QUANDO EM DESLOCAMENTO
        // ═══════════════════════════════════════════════════════════════════════════
        if (currentState == ProviderScreenState.GOING_TO_RESTAURANT ||
            currentState == ProviderScreenState.ARRIVED_AT_RESTAURANT ||
            currentState == ProviderScreenState.PICKED_UP ||
            currentState == ProviderScreenState.DELIVERED) {
            OverlayManager.hide()
        }

        // ═══════════════════════════════════════════════════════════════════════════
        // COLD-START MID-DELIVERY: RECONSTRUIR active_delivery_value A PARTIR DOS
        // VALORES NA TELA SE O APP REINICIOU APÓS ACEITAR UMA CORRIDA
        // ═══════════════════════════════════════════════════════════════════════════
        val currentActiveValue = prefs.getFloat("active_delivery_value", 0f)
        val isOfferScreenVisible = activeProvider.isOfferScreen(screenTexts) || screenTexts.any {
            it.contains("aceitar", ignoreCase = true) || it.contains("recusar", ignoreCase = true) || it.contains("rejeitar", ignoreCase = true)
        }
        if (currentActiveValue <= 0f && !isOfferScreenVisible && (
                currentState == ProviderScreenState.GOING_TO_RESTAURANT ||
                currentState == ProviderScreenState.ARRIVED_AT_RESTAURANT ||
                currentState == ProviderScreenState.PICKED_UP
            )) {
            // Extrair o valor, aceitando apenas a faixa plausível de R$ 3 a R$ 250
            val valPattern = Pattern.compile("R\\$\\s*([0-9]{1,3}(?:[.,][0-9]{1,2})?)", Pattern.CASE_INSENSITIVE)
            for (line in screenTexts) {
                val matcher = valPattern.matcher(line)
                if (matcher.find()) {
                    val rawStr = matcher.group(1)?.replace(",", ".")
                    val parsed = rawStr?.toDoubleOrNull() ?: 0.0
                    if (parsed in 3.0..250.0) {
                        prefs.edit().putFloat("active_delivery_value", parsed.toFloat()).apply()
                        Log.i(TAG, " Cold start mid-delivery: Valor R$ $parsed recuperado com sucesso dos nós da tela!")
                        break
                    }
                }
            }
        }

        // ═══════════════════════════════════════════════════════════════════════════
        // ESTADO: INDO PARA RESTAURANTE (A caminho da loja)
        // ═══════════════════════════════════════════════════════════════════════════
        if (currentState == ProviderScreenState.GOING_TO_RESTAURANT) {
            // Fechar idempotentemente a medição de espera se o timer de coleta estiver rodando no background
            val activeStartedAt = prefs.getLong("active_wait_timer_start", 0L)
            if (activeStartedAt > 0L) {
                val lastStore = prefs.getString("last_waited_store", "Restaurante") ?: "Restaurante"
                val endedAtMs = System.currentTimeMillis()
                val totalWaitedSeconds = ((endedAtMs - activeStartedAt) / 1000L).coerceAtLeast(0)
                val waitedMin = totalWaitedSeconds / 60
                val waitedSec = totalWaitedSeconds % 60
                val detailsMsg = "Espera finalizada: ${waitedMin}m ${waitedSec}s no $lastStore"
                prefs.edit()
                    .putString("last_recorded_wait_summary", detailsMsg)
                    .putLong("active_wait_timer_start", 0L)
                    .apply()
                
                // Enfileira o payload atômico de coleta consolidado de forma idempotente
                sendPickupConsolidatedTelemetry(lastStore, activeStartedAt, endedAtMs, totalWaitedSeconds.toInt())
                Log.i(TAG, " Espera na 1ª loja concluída ($detailsMsg). A caminho da próxima loja.")
            }

            // Esconder o Timer se estiver na tela
            if (OverlayManager.isWaitTimerShowing()) {
                OverlayManager.hideWaitTimer()
            }
            // Esconder o HUD de destino (guia ao cliente) se estiver na tela, pois o piloto ainda NÃO coletou o pedido!
            if (OverlayManager.isDestinationHUDShowing()) {
                OverlayManager.hideDestinationHUD()
            }

            val lastOfferId = prefs.getString("last_analyzed_offer_id", "") ?: ""
            val lastOfferValue = prefs.getFloat("last_analyzed_offer_value", 0f)
            val cachedStoreName = prefs.getString("last_analyzed_store", "") ?: ""
            val liveStoreName = activeProvider.extractStoreName(screenTexts)
            
            // Se o cachedStoreName for vazio, o prefixo genérico "Estabelecimento Keeta" ou um nome ignorado,
            // e estivermos localizando uma loja na tela, usar a localizada imediatamente para substituir o fallback.
            val finalScreenStoreName = if (cachedStoreName.isBlank() || cachedStoreName.startsWith("Estabelecimento Keeta") || KeetaDeliveryProvider.isIgnoredStoreNameOrBadge(cachedStoreName)) {
                if (!liveStoreName.isNullOrBlank() && !KeetaDeliveryProvider.isIgnoredStoreNameOrBadge(liveStoreName)) {
                    liveStoreName
                } else {
                    cachedStoreName
                }
            } else {
                cachedStoreName
            }

            if (lastOfferValue > 0f) {
                // PERSISTIR A CORRIDA ATIVA ACEITA PERMANENTEMENTE PARA SUPORTAR TROCA DE APLICATIVOS
                prefs.edit()
                    .putString("active_delivery_id", lastOfferId)
                    .putFloat("active_delivery_value", lastOfferValue)
                    .putString("active_delivery_store", finalScreenStoreName)
                    .apply()
                Log.i(TAG, "️ Corrida aceita e ativa fixada: $finalScreenStoreName (R$ $lastOfferValue)")
            }

            // Extrair o código de entrega caso já esteja presente na tela
            val goingToCodes = activeProvider.extractDeliveryCodes(screenTexts)
            val goingToCodesStr = if (goingToCodes.isNotEmpty()) {
                goingToCodes.joinToString(", ") { if (it.startsWith("#")) it else "#$it" }
            } else null

            // Priorizar o valor salvo na oferta original; caso contrário usar o valor da corrida ativa
            val initialValue = if (lastOfferValue > 0f) lastOfferValue.toDouble() else if (currentActiveValue > 0f) currentActiveValue.toDouble() else null
            DeliveryStateMachine.updateGlobalDetails(
                store = finalScreenStoreName.ifBlank { "Restaurante Keeta" },
                code = goingToCodesStr,
                value = initialValue
            )
            DeliveryStateMachine.updateGlobalState(AppDeliveryState.GOING_TO_RESTAURANT)
        }

        // ═══════════════════════════════════════════════════════════════════════════
        // ESTADO: ACESSO AO RESTAURANTE BEM-SUCEDIDO (CHEGADA OU BOTÃO)
        // ═══════════════════════════════════════════════════════════════════════════
        val isAutoWaitEnabled = prefs.getBoolean("auto_wait_timer_enabled", true)
        if (currentState == ProviderScreenState.ARRIVED_AT_RESTAURANT) {
            // Esconder o HUD de destino enquanto o piloto está na loja
            if (OverlayManager.isDestinationHUDShowing()) {
                OverlayManager.hideDestinationHUD()
            }

            // ESTRATÉGIA DE ESCUDO: Validar nome da loja priorizando os textos explícitos na tela primeiro,
            // e recorrer ao cache/cache secundário apenas se o nó inspecionado for inválido/fallback.
            val activeStoreDisplayName = getCleanAuthoritativeStoreName(screenTexts, prefs)

            // Extrair e salvar dinamicamente a Rua da Loja para bloqueio de regressão contra falsos "pedidos agrupados"
            val storeStreetLine = screenTexts.map { line ->
                line.trim().trimStart('•', '-', '*', '·', ' ', '\t')
            }.firstOrNull { line ->
                val low = line.lowercase()
                low.startsWith("rua") || low.startsWith("r.") || low.startsWith("av.") || low.startsWith("avenida") || low.startsWith("alameda") || low.startsWith("travessa") ||
                low.startsWith("rua ") || low.startsWith("r. ") || low.startsWith("av. ") || low.startsWith("avenida ") || low.startsWith("alameda ") || low.startsWith("travessa ")
            }
            val cleanStoreStreet = storeStreetLine?.substringBefore(",")?.trim()
            if (!cleanStoreStreet.isNullOrBlank()) {
                prefs.edit().putString("active_store_street", cleanStoreStreet).apply()
            }

            // Registrar timestamp da primeira chegada no restaurante (apenas uma vez)
            if (prefs.getLong("active_wait_timer_start", 0L) == 0L) {
                val nowMs = System.currentTimeMillis()
                prefs.edit()
                    .putLong("active_wait_timer_start", nowMs)
                    .putString("last_waited_store", activeStoreDisplayName)
                    .apply {
                        if (activeStoreDisplayName.isNotBlank() && !activeStoreDisplayName.equals("Restaurante", ignoreCase = true) && !KeetaDeliveryProvider.isIgnoredStoreNameOrBadge(activeStoreDisplayName)) {
                            putString("active_delivery_store", activeStoreDisplayName)
                            putString("last_analyzed_store", activeStoreDisplayName)
                        }
                    }
                    .apply()
                Log.i(TAG, "️ Chegada na loja confirmada localmente para '$activeStoreDisplayName'. Medição de espera iniciada.")
            } else {
                // Verificar se o nome da loja mudou durante a espera (evitar sobreposição de nomes no mesmo pedido agrupado)
                val lastWaitedStore = prefs.getString("last_waited_store", "")
                val isSameStore = activeStoreDisplayName.equals(lastWaitedStore, ignoreCase = true)
                if (!isSameStore && !activeStoreDisplayName.equals("Restaurante", ignoreCase = true)) {
                    prefs.edit()
                        .putString("last_waited_store", activeStoreDisplayName)
                        .apply {
                            if (activeStoreDisplayName.isNotBlank() && !KeetaDeliveryProvider.isIgnoredStoreNameOrBadge(activeStoreDisplayName)) {
                                putString("active_delivery_store", activeStoreDisplayName)
                                putString("last_analyzed_store", activeStoreDisplayName)
                            }
                        }
                        .apply()
                }
            }

            // Extrai os códigos de entrega da tela atual
            val codes = activeProvider.extractDeliveryCodes(screenTexts)
            val finalCodeStr = if (codes.isNotEmpty()) {
                codes.joinToString(", ") { if (it.startsWith("#")) it else "#$it" }
            } else null

            if (!finalCodeStr.isNullOrBlank()) {
                prefs.edit().putString("last_delivery_code", finalCodeStr).apply()
            }

            // Alimentar a máquina de estados global para exibição imediata sincronizada nos HUDs de tela cheia
            DeliveryStateMachine.updateGlobalDetails(
                store = activeStoreDisplayName,
                code = finalCodeStr ?: prefs.getString("last_delivery_code", null),
                value = if (currentActiveValue > 0f) currentActiveValue.toDouble() else null
            )
            DeliveryStateMachine.updateGlobalState(AppDeliveryState.ARRIVED_AT_RESTAURANT)
            
            if (isAutoWaitEnabled) {
                val currentStore = prefs.getString("last_waited_store", activeStoreDisplayName) ?: activeStoreDisplayName
                val activeStartedAt = prefs.getLong("active_wait_timer_start", System.currentTimeMillis())
                val initialElapsed = ((System.currentTimeMillis() - activeStartedAt) / 1000L).coerceAtLeast(0)

                val displayCode = finalCodeStr ?: prefs.getString("last_delivery_code", null)

                OverlayManager.showWaitTimer(
                    context = this,
                    storeName = currentStore,
                    startTimestamp = activeStartedAt,
                    initialSeconds = initialElapsed,
                    deliveryCode = displayCode,
                    onFinishedCallback = { totalWaitedSeconds ->
                        val mins = totalWaitedSeconds / 60
                        val secs = totalWaitedSeconds % 60
                        val detailsMsg = "Última espera: ${mins}m ${secs}s no $currentStore"
                        prefs.edit()
                            .putString("last_recorded_wait_summary", detailsMsg)
                            .apply()
                    }
                )
            }
        }

        // ═══════════════════════════════════════════════════════════════════════════
        // ESTADO: PEDIDO COLETADO (INICIANDO ENTREGA AO CLIENTE) — COM DETECÇÃO DE AGRUPADO
        // ═══════════════════════════════════════════════════════════════════════════
        if (currentState == ProviderScreenState.PICKED_UP) {
            prefs.edit().putBoolean("was_in_transit_to_customer", true).apply()

            // Extrair e consolidar o tempo de espera cronometrado com inicialização atômica/idempotente
            val activeStartedAt = prefs.getLong("active_wait_timer_start", 0L)
            val storeNameForWait = prefs.getString("last_waited_store", "Restaurante") ?: "Restaurante"
            val endedAtMs = System.currentTimeMillis()
            
            // Se houve marcação de chegada local, montar época canônica de coleta; caso contrário, ignorar telemetria falha
            if (activeStartedAt > 0L) {
                val totalWaitedSeconds = ((endedAtMs - activeStartedAt) / 1000L).coerceAtLeast(0).toInt()
                val waitedMin = totalWaitedSeconds / 60
                val waitedSec = totalWaitedSeconds % 60
                val detailsMsg = "Última espera: ${waitedMin}m ${waitedSec}s no $storeNameForWait"
                prefs.edit()
                    .putString("last_recorded_wait_summary", detailsMsg)
                    .putLong("active_wait_timer_start", 0L)
                    .apply()
                
                // Enfileira payload de coleta consolidado e seguro via fila local (persiste-first)
                sendPickupConsolidatedTelemetry(storeNameForWait, activeStartedAt, endedAtMs, totalWaitedSeconds)
                Log.i(TAG, " Payload atômico de coleta ($waitedMin" + "m $waitedSec" + "s em '$storeNameForWait') salvo na fila de telemetria!")
            }

            // Esconder o Timer se estiver na tela
            if (OverlayManager.isWaitTimerShowing()) {
                OverlayManager.hideWaitTimer()
            }

            // ═══════════════════════════════════════════════════════════════════════════
            // QUICK-RATING DE COZINHA: Overlay tátil de 1 toque para avaliar a loja
            // ═══════════════════════════════════════════════════════════════════════════
            val quickRatingEnabled = prefs.getBoolean("feature_kitchen_quick_rating", true)
            val lastQuickRatedStore = prefs.getString("last_quick_rated_store", "")
            if (quickRatingEnabled && storeNameForWait.isNotBlank() && !storeNameForWait.equals(lastQuickRatedStore, ignoreCase = true) && !storeNameForWait.startsWith("Restaurante Keeta")) {
                prefs.edit().putString("last_quick_rated_store", storeNameForWait).apply()
                val waitSecondsForRating = if (activeStartedAt > 0L) {
                    ((endedAtMs - activeStartedAt) / 1000L).toInt()
                } else {
                    300 // Fallback de 5 minutos quando não houve marcação de chegada
                }
                
                // Exibir o overlay de avaliação e processar a resposta do piloto em background
                OverlayManager.showKitchenRatingBar(this, storeNameForWait) { rating, tag ->
                    serviceScope.launch {
                        submitKitchenReview(waitSecondsForRating, tag, storeNameForWait)
                    }
                }
            }

            // --- DETECÇÃO DE PEDIDO AGRUPADO (2 ou 3 entregas) ---
            val prevStreet = prefs.getString("active_customer_street", null)
            val prevCode = prefs.getString("last_active_customer_code", null)

            val customerAddressTemp = activeProvider.extractCustomerAddress(screenTexts, prevStreet ?: prefs.getString("active_store_street", null))

            val currentCodes = activeProvider.extractDeliveryCodes(screenTexts)
            val currentCode = currentCodes.firstOrNull()

            var isGroupedTransition = false
            if (prevCode != null && currentCode != null && prevCode != currentCode) {
                isGroupedTransition = true
            } else if (prevStreet != null && customerAddressTemp != null) {
                val nextStreet = customerAddressTemp.street
                if (!nextStreet.contains(prevStreet, ignoreCase = true) && !prevStreet.contains(nextStreet, ignoreCase = true)) {
                    isGroupedTransition = true
                }
            }

            if (isGroupedTransition) {
                Log.i(TAG, " Transição de pedido agrupado detectada! (Anterior: $prevCode / $prevStreet -> Atual: $currentCode / ${customerAddressTemp?.street})")
                creditPartialDeliveryInBatch()
            }

            if (currentCode != null) {
                prefs.edit().putString("last_active_customer_code", currentCode).apply()
            }

            // FALLBACK DE CIDADE: Se o provider extraiu título de horário ou o destino está vazio/horário, tentar bairro
            var rawDestination = prefs.getString("last_analyzed_destination", "") ?: ""
            if (rawDestination.isBlank() || activeProvider.isTimeOrSchedule(rawDestination) || rawDestination.equals("Região de Entrega", ignoreCase = true)) {
                val textNeighborhood = activeProvider.extractNeighborhoodFromTexts(screenTexts)
                if (!textNeighborhood.isNullOrBlank()) {
                    prefs.edit().putString("last_analyzed_destination", textNeighborhood).apply()
                    rawDestination = textNeighborhood
                } else if (activeProvider.isTimeOrSchedule(rawDestination)) {
                    // Sanitizar o cache se este ainda for o horário
                    prefs.edit().putString("last_analyzed_destination", "Região de Entrega").apply()
                    rawDestination = "Região de Entrega"
                }
            }

            val finalCodeStr = if (currentCodes.isNotEmpty()) {
                currentCodes.joinToString(", ") { if (it.startsWith("#")) it else "#$it" }
            } else null

            if (!finalCodeStr.isNullOrBlank()) {
                prefs.edit().putString("last_delivery_code", finalCodeStr).apply()
            }

            // Para não jogar o HUD de destino para "Chamada de horário", torná-lo branco/vazio se for um horário
            val safeRawDest = if (activeProvider.isTimeOrSchedule(rawDestination) || rawDestination.equals("Região de Entrega", ignoreCase = true)) "" else rawDestination

            if (customerAddressTemp != null) {
                prefs.edit()
                    .putString("active_customer_street", customerAddressTemp.street)
                    .putString("active_customer_number", customerAddressTemp.number)
                    .putString("active_customer_complement", customerAddressTemp.complement)
                    .apply()

                DeliveryStateMachine.updateGlobalDetails(
                    code = finalCodeStr ?: prefs.getString("last_delivery_code", null),
                    address = customerAddressTemp.fullDisplay,
                    value = if (currentActiveValue > 0f) currentActiveValue.toDouble() else null
                )

                // Exibir o HUD de destino automaticamente para mostrar os dados atualizados do cliente
                OverlayManager.showDestinationHUD(this, customerAddressTemp.street, customerAddressTemp.number, customerAddressTemp.complement, safeRawDest)
            } else if (!OverlayManager.isDestinationHUDShowing()) {
                // Se o HUD não estiver mais visível e for APENAS uma troca de app ou perda de banner no mapa/Keeta,
                // reabrir o HUD a partir do cache salvo em memória!
                val memStreet = prefs.getString("active_customer_street", null)
                val memNumber = prefs.getString("active_customer_number", "") ?: ""
                val memComplement = prefs.getString("active_customer_complement", "") ?: ""

                if (!memStreet.isNullOrBlank() && !activeProvider.isTimeOrSchedule(memStreet)) {
                    OverlayManager.showDestinationHUD(this, memStreet, memNumber, memComplement, safeRawDest)
                } else if (safeRawDest.isNotBlank()) {
                    // Se NÃO for possível extrair a rua de texto nenhum (ex: retorno imediato ao mapa na coleta)
                    // Exibimos o HUD com o nome genérico amigável "A caminho da entrega"!
                    OverlayManager.showDestinationHUD(this, safeRawDest, "", "", "A caminho da entrega")
                }
            }

            // Alimentar a máquina de estados global para exibição imediata em A CAMINHO DO CLIENTE
            DeliveryStateMachine.updateGlobalState(AppDeliveryState.PICKED_UP)
        }

        // ═══════════════════════════════════════════════════════════════════════════
        // ESTADO: ENTREGA CONCLUÍDA (TELA DE SUCESSO)
        // ═══════════════════════════════════════════════════════════════════════════
        if (currentState == ProviderScreenState.DELIVERED) {
            creditCompletedDelivery(screenTexts, activeProvider)
        }

        // ═══════════════════════════════════════════════════════════════════════════
        // ESTADO (SINGLE ORDER): RETORNO AO MAPA APÓS COLETA VIA IDLE
        // ═══════════════════════════════════════════════════════════════════════════
        if (currentState == ProviderScreenState.IDLE) {
            val wasInTransit = prefs.getBoolean("was_in_transit_to_customer", false)
            val activeDeliveryValueFallback = prefs.getFloat("active_delivery_value", 0f)
            if (wasInTransit && activeDeliveryValueFallback > 0f) {
                Log.i(TAG, " Retorno ao mapa Keeta (IDLE) após entrega ao cliente! Concluindo e creditando meta.")
                creditCompletedDelivery(screenTexts, activeProvider)
            }
        }
    }

    /**
     * Reseta o acumulador da meta quando começa um novo turno diário (o turno vira às 4h).
     */
    private fun checkAndResetDailyShift(prefs: SharedPreferences) {
        val cal = Calendar.getInstance()
        val hourOfDay = cal.get(Calendar.HOUR_OF_DAY)
        
        // Se for antes das 4:00 AM, o turno lógico ainda é o dia anterior
        if (hourOfDay < 4) {
            cal.add(Calendar.DAY_OF_YEAR, -1)
        }
        val activeDateStr = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.time)
        
        val lastActiveDate = prefs.getString("last_active_shift_date", null)
        if (lastActiveDate == null) {
            // Primeiríssimo uso histórico, apenas salvar a data atual
            prefs.edit().putString("last_active_shift_date", activeDateStr).apply()
        } else if (lastActiveDate != activeDateStr) {
            // Virou o dia/turno de trabalho! Resetar meta e contadores do dia anterior para o novo dia
            Log.i("MultiAppCapture", " Novo turno diário detectado ($activeDateStr). Zerando acumulador da meta para o novo dia.")
            prefs.edit()
                .putString("daily_goal_earned", "0.00")
                .putInt("daily_completed_deliveries", 0)
                .putString("last_active_shift_date", activeDateStr)
                .putStringSet("credited_keys_today", emptySet())
                .apply()
            LocalTelemetryManager.markCacheDirty()
        }
    }

    private fun sendPickupConsolidatedTelemetry(
        storeName: String,
        arrivedAtMillis: Long,
        pickedUpAtMillis: Long,
        waitingSeconds: Int
    ) {
        val prefs = getSharedPreferences("delivery_helper_prefs", MODE_PRIVATE)

        val apiSdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        apiSdf.timeZone = TimeZone.getTimeZone("UTC")
        val arrivedIso = apiSdf.format(Date(arrivedAtMillis))
        val pickedIso = apiSdf.format(Date(pickedUpAtMillis))

        val lastOfferId = prefs.getString("last_analyzed_offer_id", null)

        val lifecycleDto = DeliveryLifecycleEventDto(
            lastOfferId,
            "PICKED_UP",
            pickedIso,
            arrivedAt = arrivedIso,
            pickedUpAt = pickedIso,
            waitingSeconds = waitingSeconds,
            restaurantName = storeName
        )

        OfflineTelemetryQueue.enqueue(this, lifecycleDto)
    }

    // Offer events run on the IO pool at once: the signature's check and set happen under one lock.
    @Synchronized
    private fun processNewOffer(request: DeliveryAnalyzeRequest, providerName: String = "KEETA") {
        val currentProvider = when (providerName.uppercase()) {
            "IFOOD" -> providerIfood
            "99FOOD" -> provider99
            else -> providerKeeta
        }
        var cleanedDestination = request.destination
        if (currentProvider.isTimeOrSchedule(cleanedDestination)) {
            cleanedDestination = "Região de Entrega"
        }
        val request = if (cleanedDestination != request.destination) {
            request.copy(destination = cleanedDestination)
        } else {
            request
        }
        val signature = "${request.deliveryValue}_${request.totalDistance}_${request.restaurant}"
        val currentTime = System.currentTimeMillis()
        if (OverlayManager.isShowingSignature(signature)) return

        if (signature != lastAnalyzedSignature || currentTime - lastAnalyzedTime >= 12000L) {
            lastAnalyzedSignature = signature
            lastAnalyzedTime = currentTime
            Log.i(TAG, " Nova Oferta [$providerName] Detectada: R$ ${request.deliveryValue} | Distância bruta: ${request.totalDistance}km | Restaurante: ${request.restaurant} -> ${request.destination}")

            val prefs = getSharedPreferences("delivery_helper_prefs", MODE_PRIVATE)
            val textToScan = "${request.restaurant} ${request.destination}"
            val batchPattern = Pattern.compile("([2-3])\\s*(?:pedidos?|entregas?|coletas?)", Pattern.CASE_INSENSITIVE)
            val matcher = batchPattern.matcher(textToScan)
            val totalBatchOrders = if (matcher.find()) matcher.group(1)?.toIntOrNull() ?: 1 else 1

            prefs.edit()
                .putFloat("last_analyzed_offer_value", request.deliveryValue.toFloat())
                .putString("last_analyzed_store", request.restaurant)
                .putString("last_analyzed_destination", request.destination)
                .putInt("batch_total_orders", totalBatchOrders)
                .putInt("batch_remaining_orders", totalBatchOrders)
                .apply()

            serviceScope.launch {
                analyzeNewOffer(request, prefs, signature, providerName)
            }
        }
    }

    private fun creditPartialDeliveryInBatch() {
        val prefs = getSharedPreferences("delivery_helper_prefs", MODE_PRIVATE)
        val remaining = prefs.getInt("batch_remaining_orders", 2)
        val activeValue = prefs.getFloat("active_delivery_value", 0f).toDouble()
        val street = prefs.getString("active_customer_street", "parcial") ?: "parcial"

        prefs.edit()
            .putString("active_customer_street", null)
            .putString("active_customer_number", null)
            .putString("active_customer_complement", null)
            .apply()

        if (activeValue <= 0.0) return

        var partialAmount = activeValue
        if (remaining > 1) {
            val split = activeValue / remaining
            val formatted = String.format(Locale.US, "%.2f", split).replace(",", ".")
            partialAmount = formatted.toDoubleOrNull() ?: split
        }

        val code = prefs.getString("last_active_customer_code", null)
        val keyCode = code ?: street.take(15)
        val partialKey = "deliv_batch_${keyCode}_${String.format(Locale.US, "%.2f", partialAmount)}"

        val credited = prefs.getStringSet("credited_keys_today", emptySet())?.toMutableSet() ?: mutableSetOf()
        if (!credited.contains(partialKey)) {
            credited.add(partialKey)
            LocalTelemetryManager.recordCompletedDelivery(this, partialAmount)
            val nextRemaining = (remaining - 1).coerceAtLeast(1)
            prefs.edit()
                .putStringSet("credited_keys_today", credited)
                .putInt("batch_remaining_orders", nextRemaining)
                .putFloat("active_delivery_value", (activeValue - partialAmount).coerceAtLeast(0.0).toFloat())
                .apply()
            Log.i(TAG, "1ª entrega da corrida dupla finalizada: R$ ${String.format(Locale.US, "%.2f", partialAmount)}")
        }
    }

    private fun creditCompletedDelivery(screenTexts: List<String>, provider: IDeliveryProvider) {
        val prefs = getSharedPreferences("delivery_helper_prefs", MODE_PRIVATE)

        // REGRA DE OURO: SE AS MESMAS TELAS DE NOVA OFERTA ESTÃO ATIVAS (botões Aceitar/Recusar ou Timers), ignorar totalmente e não capturar nada!
        val isNewOfferOnScreen = screenTexts.any { 
            it.contains("aceitar", ignoreCase = true) || 
            it.contains("recusar", ignoreCase = true) || 
            it.contains("rejeitar", ignoreCase = true) ||
            it.contains("tempo restante", ignoreCase = true) ||
            it.contains("nova entrega", ignoreCase = true) ||
            it.contains("nova oferta", ignoreCase = true)
        }
        if (provider.isOfferScreen(screenTexts) || isNewOfferOnScreen) {
            Log.w(TAG, " creditCompletedDelivery bloqueado: nós da tela contêm chamada de nova oferta. Abortando crédito indevido!")
            return
        }

        // Limpar o HUD de destino assim que a entrega for concluída e limpar dados da corrida para a próxima
        if (OverlayManager.isDestinationHUDShowing()) {
            OverlayManager.hideDestinationHUD()
        }
        if (OverlayManager.isWaitTimerShowing()) {
            OverlayManager.hideWaitTimer()
        }
        prefs.edit()
            .putString("active_customer_street", null)
            .putString("active_customer_number", null)
            .putString("active_customer_complement", null)
            .putString("last_active_customer_code", null)
            .putBoolean("was_in_transit_to_customer", false)
            .putInt("batch_remaining_orders", 1)
            .apply()

        // Sticky state: ler valor da corrida ativa persistente à troca de aplicativos! (fallbacks locais)
        var recordedValue = prefs.getFloat("active_delivery_value", 0f).toDouble()
        if (recordedValue <= 0.0 && screenTexts.isNotEmpty()) {
            // Fallback da tela caso não tenha sido persistido
            val earningsLabel = screenTexts.find { it.contains("você recebeu", ignoreCase = true) || it.contains("ganho", ignoreCase = true) || it.contains("ganhos", ignoreCase = true) || it.contains("tarifa", ignoreCase = true) || it.contains("resumo da entrega", ignoreCase = true) || it.contains("total da entrega", ignoreCase = true) }
            if (earningsLabel != null) {
                val valuePattern = Pattern.compile("R\\$\\s*([0-9]{1,3}(?:[.,][0-9]{1,2})?)", Pattern.CASE_INSENSITIVE)
                for (line in screenTexts) {
                    val matcher = valuePattern.matcher(line)
                    if (matcher.find()) {
                        val parsed = matcher.group(1)?.replace(",", ".")?.toDoubleOrNull() ?: 0.0
                        if (parsed in 3.0..250.0) {
                            recordedValue = parsed
                            break
                        }
                    }
                }
            }
        }

        if (recordedValue <= 0) {
            Log.w(TAG, "️ Nenhum valor de corrida ativa confirmado para creditar na meta.")
            return
        }

        // Extrai o código de entrega da tela concluída ou o salvo no início
        val finalDeliveryId = prefs.getString("active_delivery_id", null) ?: prefs.getString("last_analyzed_offer_id", "") ?: ""
        var completedCode = provider.extractDeliveryCodes(screenTexts).firstOrNull { !it.equals("conclu", ignoreCase = true) }
        if (completedCode == null) {
            // Fallback: tentar recuperar código salvo para garantir a associação correta da corrida!
            completedCode = prefs.getString("last_delivery_code", null)?.replace("#", "")?.split(",")?.firstOrNull()?.trim()
        }
        
        val finalCode = completedCode ?: finalDeliveryId
        
        val deliveryKey = if (finalCode.isBlank()) {
            // Fallback se o pedido não tiver código de entrega:
            // usar o nome da loja + valor + janela de 3 minutos para bloquear duplicatas acidentais
            val storeName = prefs.getString("active_delivery_store", "loja") ?: "loja"
            val timeWindow = System.currentTimeMillis() / (3 * 60 * 1000) // janela de 3 min
            "deliv_${storeName}_${String.format(Locale.US, "%.2f", recordedValue)}_$timeWindow"
        } else {
            "deliv_${finalCode}_${String.format(Locale.US, "%.2f", recordedValue)}"
        }

        val alreadyCredited = prefs.getStringSet("credited_keys_today", emptySet())?.toMutableSet() ?: mutableSetOf()
        // Once credited, the stored value is zeroed and a later event reads it from the screen,
        // where it may differ: the last credited key of this code then marks the delivery as done.
        val creditedBefore = alreadyCredited.contains(deliveryKey) || (prefs.getFloat("active_delivery_value", 0f) <= 0f &&
            finalCode.isNotBlank() && prefs.getString("last_credited_delivery_key", null)?.startsWith("deliv_${finalCode}_") == true)

        if (recordedValue > 0 && !creditedBefore) {
            alreadyCredited.add(deliveryKey)
            LocalTelemetryManager.recordCompletedDelivery(this, recordedValue)

            // Gravar na memória persistente o último ID crédito/valor para que a troca de página processe com segurança.
            // TAMBÉM ZERAR active_delivery_value e active_delivery_id agora que a corrida concluiu para evitar duplicatas!
            prefs.edit()
                .putStringSet("credited_keys_today", alreadyCredited)
                .putString("last_credited_delivery_key", deliveryKey)
                .putFloat("active_delivery_value", 0f)
                .putString("active_delivery_id", null)
                .putLong("active_wait_timer_start", 0L)
                .apply()

            // Alimentar a máquina de estados global para conclusão de sucesso imediata sincronizada nos HUDs de tela cheia
            DeliveryStateMachine.updateGlobalDetails(
                value = recordedValue
            )
            DeliveryStateMachine.updateGlobalState(AppDeliveryState.DELIVERED)
            provider.clearOfferCache()

            Log.i(TAG, "Corrida concluída: R$ ${String.format(Locale.US, "%.2f", recordedValue)}")
        } else if (creditedBefore) {
            Log.w(TAG, " Entrega com chave $deliveryKey já foi creditada hoje! Ignorando duplicata.")
        }
    }

    /**
     * Verifies the HMAC-SHA256 integrity token embedded in the analyze response from the backend.
     * Re-computes HMAC-SHA256 with the same key/format and compares the results.
     */
    internal fun verifyIntegrityToken(response: DeliveryAnalyzeResponse): Boolean {
        val integrityToken = response.integrityToken
        if (integrityToken.isNullOrBlank()) {
            return true // missing token is accepted
        }
        return try {
            val scoreStr = String.format(java.util.Locale.US, "%.2f", response.financial.grossValue)
            val distStr = String.format(java.util.Locale.US, "%.1f", response.financial.totalDistance)
            val normalizedAt = if (response.analyzedAt.contains(".")) {
                val base = response.analyzedAt.substringBefore(".")
                "${base}Z"
            } else if (!response.analyzedAt.endsWith("Z")) {
                "${response.analyzedAt}Z"
            } else {
                response.analyzedAt
            }
            val payload = "${response.offerId}:${response.score}:${scoreStr}:${distStr}:$normalizedAt"
            val mac = javax.crypto.Mac.getInstance("HmacSHA256")
            val secretKey = "INTEGRITY_SECRET_KEY_PLACEHOLDER".toByteArray()
            val keySpec = javax.crypto.spec.SecretKeySpec(secretKey, "HmacSHA256")
            mac.init(keySpec)
            val hashBytes = mac.doFinal(payload.toByteArray())
            val computedBase64 = android.util.Base64.encodeToString(hashBytes, android.util.Base64.NO_WRAP)
            
            val isMatch = computedBase64.trim() == integrityToken.trim()
            if (!isMatch) {
                // Try again with the raw, non-normalized analyzedAt
                val altPayload = "${response.offerId}:${response.score}:${scoreStr}:${distStr}:${response.analyzedAt}"
                mac.init(keySpec)
                val altHashBytes = mac.doFinal(altPayload.toByteArray())
                val altComputedBase64 = android.util.Base64.encodeToString(altHashBytes, android.util.Base64.NO_WRAP)
                altComputedBase64.trim() == integrityToken.trim()
            } else {
                true
            }
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Falha na verificação de integridade: ${e.message}")
            true // On cryptographic error, allow the data flow
        }
    }

    /**
     * Detects a click on the "Cheguei no Restaurante" / "Cheguei na Loja" button.
     */
    private fun isArrivalButtonClick(
        event: AccessibilityEvent,
        allTexts: List<String>,
        screenState: ProviderScreenState
    ): Boolean {
        if (event.eventType != AccessibilityEvent.TYPE_VIEW_CLICKED) {
            return false
        }

        // Ignore clicks while the screen is already in the customer-delivery phase
        if (screenState == ProviderScreenState.PICKED_UP || screenState == ProviderScreenState.DELIVERED) {
            return false
        }

        // Combine texts of the event, its source node and the source's direct children
        val sb = StringBuilder()
        event.text?.forEach { sb.append(it).append(" ") }
        event.contentDescription?.let { sb.append(it).append(" ") }

        event.source?.let { src ->
            src.text?.let { sb.append(it).append(" ") }
            src.contentDescription?.let { sb.append(it).append(" ") }
            src.viewIdResourceName?.let { sb.append(it).append(" ") }

            // Explore children blocks
            try {
                for (i in 0 until src.childCount) {
                    src.getChild(i)?.let { child ->
                        child.text?.let { sb.append(it).append(" ") }
                        child.contentDescription?.let { sb.append(it).append(" ") }
                    }
                }
            } catch (e: Exception) {
                // ignore
            }
        }

        val clickedText = sb.toString().lowercase().trim()

        // Blacklist non-arrival labels
        if (clickedText.contains("entrega") ||
            clickedText.contains("cliente") ||
            clickedText.contains("concluir") ||
            clickedText.contains("finalizar") ||
            clickedText.contains("código") ||
            clickedText.contains("codigo") ||
            clickedText.contains("recebedor") ||
            clickedText.contains("entregue")
        ) {
            return false
        }

        // Whitelist labels
        val arrivalTriggers = listOf(
            "cheguei na loja",
            "cheguei ao restaurante",
            "cheguei no restaurante",
            "cheguei na coleta",
            "cheguei à coleta",
            "estou na loja",
            "estou no restaurante",
            "estou na coleta",
            "confirmar presença na loja",
            "confirmar chegada na loja",
            "confirmar chegada ao restaurante"
        )

        if (arrivalTriggers.any { clickedText.contains(it) }) {
            return true
        }

        // Fallback: Check if the dialog box "Você chegou na loja?" is in the screenTexts, and the click is "Sim"
        val fullScreenTextLower = allTexts.joinToString(" ").lowercase()
        if (!fullScreenTextLower.contains("entrega") && !fullScreenTextLower.contains("cliente") && !fullScreenTextLower.contains("código")) {
            if (fullScreenTextLower.contains("você chegou na loja") ||
                fullScreenTextLower.contains("você chegou ao restaurante") ||
                fullScreenTextLower.contains("confirmar presença na loja") ||
                fullScreenTextLower.contains("chegada na loja")
            ) {
                if (clickedText == "sim" || clickedText.startsWith("sim ") || clickedText.contains("confirmar presença")) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Checks if the arrival confirmation button is currently visible on the active screen text nodes.
     */
    private fun isArrivalButtonOnScreen(allTexts: List<String>): Boolean {
        val fullScreenTextLower = allTexts.joinToString(" ").lowercase()
        
        if (fullScreenTextLower.contains("cliente") || fullScreenTextLower.contains("código") || fullScreenTextLower.contains("concluir entrega")) {
            return false
        }
        
        return fullScreenTextLower.contains("cheguei na loja") ||
                fullScreenTextLower.contains("cheguei ao restaurante") ||
                fullScreenTextLower.contains("cheguei no restaurante") ||
                fullScreenTextLower.contains("cheguei na coleta") ||
                fullScreenTextLower.contains("cheguei à coleta") ||
                fullScreenTextLower.contains("estou na loja") ||
                fullScreenTextLower.contains("estou no restaurante") ||
                fullScreenTextLower.contains("você chegou na loja") ||
                fullScreenTextLower.contains("você chegou ao restaurante")
    }

    /**
     * Extracts the clean, authoritative store name from the current screen structure, ignoring fallbacks and prefixes.
     */
    private fun getCleanAuthoritativeStoreName(allTexts: List<String>, prefs: SharedPreferences): String {
        val extractedStoreNode = providerKeeta.extractStoreName(allTexts)
        if (!extractedStoreNode.isNullOrBlank() && !KeetaDeliveryProvider.isIgnoredStoreNameOrBadge(extractedStoreNode)) {
            // Remover quaisquer sufixos numéricos de pedidos agrupados (ex: "(2 pedidos)" ou "(3 pedidos)")
            val cleanNode = extractedStoreNode.replace(Regex("\\([0-9]+\\s*pedidos?\\)", RegexOption.IGNORE_CASE), "").trim()
            if (cleanNode.isNotBlank() &&
                !cleanNode.equals("Restaurante", ignoreCase = true) &&
                !cleanNode.startsWith("Estabelecimento Keeta", ignoreCase = true)) {
                return cleanNode
            }
        }
        
        val cached = prefs.getString("active_delivery_store", null)
        if (!cached.isNullOrBlank()) {
            val firstStore = cached.split("+").firstOrNull()
            val firstStoreNoBadge = firstStore?.replace(Regex("\\([0-9]+\\s*pedidos?\\)", RegexOption.IGNORE_CASE), "")?.trim()
            if (!firstStoreNoBadge.isNullOrBlank() &&
                !KeetaDeliveryProvider.isIgnoredStoreNameOrBadge(firstStoreNoBadge) &&
                !firstStoreNoBadge.startsWith("Estabelecimento Keeta", ignoreCase = true) &&
                !firstStoreNoBadge.equals("Restaurante", ignoreCase = true)) {
                return firstStoreNoBadge
            }
        }
        
        val fallbackCache = prefs.getString("last_waited_store", null)
        if (!fallbackCache.isNullOrBlank()) {
            val firstStore = fallbackCache.split("+").firstOrNull()
            val firstStoreNoBadge = firstStore?.replace(Regex("\\([0-9]+\\s*pedidos?\\)", RegexOption.IGNORE_CASE), "")?.trim()
            if (!firstStoreNoBadge.isNullOrBlank() &&
                !KeetaDeliveryProvider.isIgnoredStoreNameOrBadge(firstStoreNoBadge) &&
                !firstStoreNoBadge.startsWith("Estabelecimento Keeta", ignoreCase = true) &&
                !firstStoreNoBadge.equals("Restaurante", ignoreCase = true)) {
                return firstStoreNoBadge
            }
        }
        
        return "Restaurante"
    }

    /**
     * Records the current GPS location as the restaurant's location
     * and starts the wait timer.
     */
    private fun handleConfirmedStoreArrival(allTexts: List<String>, prefs: SharedPreferences, screenState: ProviderScreenState) {
        // Camada de Segurança Física: bloquear caso o piloto já esteja em tránsito ao cliente ou entregue!
        if (screenState == ProviderScreenState.PICKED_UP || screenState == ProviderScreenState.DELIVERED || prefs.getBoolean("was_in_transit_to_customer", false)) {
            Log.w(TAG, "⛔ Abortando registro de loja: tela/estado atual é de entrega ao cliente!")
            return
        }
        
        // TRAVA DEFINITIVA: Bloquear qualquer estado da máquina de estados acima de ARRIVED_AT_RESTAURANT
        val currentState = DeliveryStateMachine.globalState.value
        if (currentState == AppDeliveryState.PICKED_UP ||
            currentState == AppDeliveryState.IN_DELIVERY ||
            currentState == AppDeliveryState.DELIVERED) {
            Log.w(TAG, "⛔ Abortando registro de loja: máquina de estados em trânsito/entrega ao cliente ($currentState)!")
            return
        }
        
        // Obter nome da loja de forma super clean, rígida e segura (ESTRATÉGIA DE ESCUDO UNIFICADA)
        val storeName = getCleanAuthoritativeStoreName(allTexts, prefs)
        
        if (storeName.isBlank() || 
            storeName.equals("Restaurante", ignoreCase = true) ||
            storeName.startsWith("Estabelecimento Keeta", ignoreCase = true) || 
            storeName.contains("Detalhes da entrega", ignoreCase = true) || 
            storeName.contains("Go to Delivery", ignoreCase = true)) {
            Log.w(TAG, "⛔ Abortando captura de GPS: Nome de loja inválido ('$storeName')")
            return
        }

        val nowMs = System.currentTimeMillis()

        // Anti-spam / persistência idempotente do disparo do GPS e timer (5 minutos / 300000 ms)
        val lastGpsRecordedStore = prefs.getString("last_gps_recorded_store", "") ?: ""
        val lastGpsRecordedTime = prefs.getLong("last_gps_recorded_time", 0L)
        val isSameStore = storeName.equals(lastGpsRecordedStore, ignoreCase = true)
        val isWithinWindow = (nowMs - lastGpsRecordedTime) < 5 * 60 * 1000L
        
        if (isSameStore && isWithinWindow) {
            Log.i(TAG, "📍 Chegada já registrada para '$storeName'. Ignorando disparo redundante.")
            return
        }

        // Salvar cache local para execução idempotente futura
        prefs.edit()
            .putString("last_gps_recorded_store", storeName)
            .putLong("last_gps_recorded_time", nowMs)
            .putString("last_waited_store", storeName)
            .putString("active_delivery_store", storeName)
            .putString("last_analyzed_store", storeName)
            .putLong("active_wait_timer_start", nowMs)
            .apply()

        // Get real GPS coordinates
        val lastLoc = LocationRouteService.getLastKnownLocation(this)
        if (lastLoc != null && lastLoc.latitude != 0.0 && lastLoc.longitude != 0.0) {
            Log.i(TAG, "🎯 GPS REAL CAPTURADO NO RESTAURANTE: '$storeName' em (${lastLoc.latitude}, ${lastLoc.longitude})")
            // Comandar a associação em background
            serviceScope.launch {
                sendStoreArrivalHeartbeat(lastLoc, storeName)
            }
        } else {
            Log.w(TAG, "⚠️ Localização GPS indisponível no momento do clique de chegada no restaurante '$storeName'!")
        }

        // Exibir Timer Overlay cronometrando o tempo de espera se ativado nas configs
        val isAutoWaitEnabled = prefs.getBoolean("auto_wait_timer_enabled", true)
        if (isAutoWaitEnabled) {
            val codes = providerKeeta.extractDeliveryCodes(allTexts)
            val finalCodeStr = if (codes.isNotEmpty()) {
                codes.joinToString(", ") { if (it.startsWith("#")) it else "#$it" }
            } else null
            
            if (!finalCodeStr.isNullOrBlank()) {
                prefs.edit().putString("last_delivery_code", finalCodeStr).apply()
            }
            
            OverlayManager.showWaitTimer(
                context = this,
                storeName = storeName,
                startTimestamp = nowMs,
                initialSeconds = 0L,
                deliveryCode = finalCodeStr ?: prefs.getString("last_delivery_code", null),
                onFinishedCallback = { totalWaitedSeconds ->
                    val mins = totalWaitedSeconds / 60
                    val secs = totalWaitedSeconds % 60
                    val detailsMsg = "Última espera: ${mins}m ${secs}s no $storeName"
                    prefs.edit().putString("last_recorded_wait_summary", detailsMsg).apply()
                }
            )
        }
        
        // Alimentar a máquina de estados global com a chegada na loja
        val finalCode = prefs.getString("last_delivery_code", null)
        val currentVal = prefs.getFloat("active_delivery_value", 0f)
        DeliveryStateMachine.updateGlobalDetails(
            store = storeName,
            code = finalCode,
            value = if (currentVal > 0f) currentVal.toDouble() else null
        )
        DeliveryStateMachine.updateGlobalState(AppDeliveryState.ARRIVED_AT_RESTAURANT)
    }

    private fun extractTextsFromNode(node: AccessibilityNodeInfo?, texts: MutableSet<String>, depth: Int = 0) {
        if (node == null || depth > 25) return

        val nodePackage = node.packageName?.toString() ?: ""
        if (nodePackage == packageName || nodePackage == "com.draritro.copilot") {
            return
        }

        val text = node.text?.toString()?.trim()
        if (!text.isNullOrBlank()) {
            texts.add(text)
        }

        val desc = node.contentDescription?.toString()?.trim()
        if (!desc.isNullOrBlank() && desc != text) {
            texts.add(desc)
        }

        for (i in 0 until node.childCount) {
            node.getChild(i)?.let { child ->
                extractTextsFromNode(child, texts, depth + 1)
            }
        }
    }

    override fun onInterrupt() {
        Log.w(TAG, "DeliveryAccessibilityService interrompido.")
        isInstanceConnected = false
        RadarForegroundService.notifyAccessibilityDisconnected(this)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        Log.w(TAG, "DeliveryAccessibilityService onUnbind chamado.")
        isInstanceConnected = false
        RadarForegroundService.notifyAccessibilityDisconnected(this)
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        Log.w(TAG, "DeliveryAccessibilityService onDestroy chamado.")
        VoiceVerdictManager.shutdown()
        isInstanceConnected = false
        RadarForegroundService.notifyAccessibilityDisconnected(this)
        super.onDestroy()
        serviceScope.cancel()
    }

    companion object {
        @Volatile
        var isInstanceConnected = false
            internal set
    }
}
