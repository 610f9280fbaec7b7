/*
 * Turns the text strings read from one delivery app's screen into decisions and structured data
 * for a single provider. isOfferScreen decides whether a screen is a new offer by requiring an
 * action word plus a price or distance signal. parseOffer then makes two passes over the lines:
 * the first collects the value, distances and minutes, and the second collects store and
 * destination sections; the result is returned as a DeliveryAnalyzeRequest. A per-instance cache
 * holds the last parsed offer for 30 seconds, so a re-read of the same offer returns the earlier
 * result until clearOfferCache resets it. detectScreenState checks its states in a fixed order
 * (offer, cancelled, delivered, picked up, heading to store, arrived, idle) and leans on
 * isStillHeadingToStore, isHeadingToNextStore and hasPendingPickupAtStore. The companion filter
 * isIgnoredStoreNameOrBadge rejects labels, buttons, counters and street lines in every store-name
 * search.
 */
package com.draritro.copilot.engine.provider

import android.util.Log
import com.draritro.copilot.engine.geo.NeighborhoodService
import com.draritro.copilot.network.DeliveryAnalyzeRequest
import java.util.Locale
import java.util.regex.Pattern

/**
 * The only mutable state is lastCachedOffer; every other member works purely on the list of screen
 * strings passed in, so the same input gives the same answer apart from the offer cache.
 */
class KeetaDeliveryProvider : IDeliveryProvider {
    /**
     * Display identifier of the provider; parsing never reads it.
     */
    override val providerName = "KEETA"
    /**
     * Copied into the provider field of every request built by parseOffer, so downstream code can
     * tell which provider produced it.
     */
    override val providerId = 1
    /**
     * Log tag shared by the offer, cancellation and parse-result messages below.
     */
    private val TAG = "KeetaProvider"

    // Data class para cache temporal de oferta
    data class CachedOffer(
        val timestamp: Long,
        val request: DeliveryAnalyzeRequest
    )
    /**
     * Holds the last request built by parseOffer together with the wall-clock time it was built.
     * Only parseOffer reads and writes it, and clearOfferCache sets it back to null.
     */
    private var lastCachedOffer: CachedOffer? = null

    /**
     * After this call the next parseOffer always does a full parse, even if the same price and
     * distance reappear within the 30-second window.
     */
    override fun clearOfferCache() {
        lastCachedOffer = null
    }

    /**
     * Kept in the companion so callers that have no provider instance can reuse the same
     * store-name filter that parseOffer, extractStoreName and isInvalidHouseNumberLine use.
     */
    companion object {
        /**
         * Returns true when a candidate must not be used as a store name. That covers a missing or
         * tiny text, a known label or button, an order counter, a duration, a bare order number,
         * an accept-button countdown, and a line that begins with a street prefix. A false result
         * means the text survived every filter.
         */
        fun isIgnoredStoreNameOrBadge(candidate: String?): Boolean {
            // Null and blank count as ignorable, so callers can pass raw screen lines without
            // checking them first.
            if (candidate == null || candidate.isBlank()) return true
            val clean = candidate.trim()
            // A single visible character after trimming, such as "x", is never accepted as a name.
            if (clean.length < 2) return true
            
            // All list comparisons use this lowercase copy, so screen casing does not matter. The
            // case-sensitive regexes below keep testing the original clean text.
            val lower = clean.lowercase()
            
            // Exact screen labels, buttons, section headers, status messages and system overlay
            // texts that can sit where a store name would be. The list is rebuilt on every call.
            val ignoredExact = listOf(
                "coleta sem demora",
                "sem demora",
                "sem espera",
                "",
                "coleta rápida",
                "retirada rápida",
                "coleta prioritária",
                "prioritária",
                "pedido pronto",
                "pronto para retirada",
                "pedido em preparo",
                "aguarde o pedido",
                "aguardando pedido",
                "aguarde o preparo",
                "aguardando na loja",
                "aguardando loja",
                "cheguei na loja",
                "cheguei ao restaurante",
                "confirmar chegada",
                "deslize para coletar",
                "deslize para confirmar",
                "inclui incentivo",
                "incentivo",
                "lojas próximas",
                "novo pedido",
                "novo chamado",
                "novo pedido pra você",
                "",
                "tempo restante",
                "tempo de espera",
                "tempo estimado",
                "ganhos nessa entrega",
                "ganhos na entrega",
                "ganhos",
                "detalhes",
                "deslize",
                "recusar",
                "aceitar",
                "rejeitar",
                "pegar",
                "keeta",
                "entregador",
                "coleta",
                "retirada",
                "entrega",
                "destino",
                "estabelecimento keeta",
                "restaurante keeta",
                "chat da entrega",
                "suporte",
                "go to delivery details",
                "delivery details",
                "details",
                "ver detalhes",
                "detalhes da entrega",
                "detalhes do pedido",
                "detalhes da corrida",
                "rotas",
                "rota",
                "navegar",
                "mapa",
                "restaurante",
                "loja",
                "cliente",
                "chat",
                "ajuda",
                "voltar",
                "ligar",
                "chamar",
                "mensagem",
                "mensagens",
                "próximo a",
                "proximo a",
                "coletar o pedido",
                "coletar pedido",
                "confirmar coleta",
                "número do pedido",
                "numero do pedido",
                "chegue na loja até",
                "normal",
                "painéis edge",
                "paineis edge",
                "painel edge",
                "edge panel",
                "barra lateral",
                "nova mensagem",
                "novas mensagens",
                "nova notificação",
                "notificação",
                "notificações",
                "procurando pedidos...",
                "procurando pedidos",
                "buscando pedidos",
                "aguardando chamados",
                "procurando chamados",
                "",
                "",
                "loja parceira",
                "estabelecimento"
            )

            // A label matches when it is the whole text or is followed by a space, a colon or "
            // -". For example, "coleta: Padaria Central" is rejected because it starts with
            // "coleta:", so a header that carries a name must be split at the colon before the
            // name is passed in.
            if (ignoredExact.any { lower == it || lower.startsWith("$it ") || lower.startsWith("$it:") || lower.startsWith("$it -") }) return true
            // Order counters such as "2 pedidos" or "3 entregas" are rejected, in any casing.
            if (Regex("^[0-9]+\\s*(?:pedidos?|entregas?|coletas?)$", RegexOption.IGNORE_CASE).matches(clean)) return true
            // These overlay texts are rejected wherever they appear in the candidate, not only at
            // its start.
            if (lower.contains("painéis edge") || lower.contains("paineis edge") || lower.contains("nova mensagem")) return true
            
            if (Regex("").matches(clean)) return true
            if (Regex("").matches(clean)) return true
            
            // Catches further noise by substring and by pattern. Examples are a duration like "15
            // min" or "30s", a bare number of three to six digits with an optional leading '#'
            // such as "#4821", and accept-button text like "Pegar (12s)".
            if (
                lower.contains("delivery details") ||
                lower.contains("detalhes da entrega") ||
                lower.contains("coletar o pedido") ||
                lower.contains("sem demora") ||
                lower.contains("sem espera") ||
                lower.contains("") ||
                clean.contains("") ||
                clean.contains("", ignoreCase = true) ||
                Regex("").matches(clean) ||
                Regex("^[0-9]+\\s*(?:min|minutos|seg|s|h)$", RegexOption.IGNORE_CASE).matches(clean) ||
                Regex("^#?[0-9]{3,6}$").matches(clean) ||
                Regex("^pegar\\s*\\([0-9]+s?\\)$", RegexOption.IGNORE_CASE).matches(clean)
            ) {
                return true
            }

            // Prefixes carry a trailing space, so "avenida " matches "Avenida Paulista 100" but
            // not a name such as "Avenidas Bar".
            val streetPrefixes = listOf(
                "", "", "", "",
                "avenida ", "alameda ", "",
                "travessa ", "", "praça ", "",
                "estrada ", "estr. ",
                "rodovia ", "",
                "viela ", "largo ", "parque "
            )
            // Rejects a text that is just the prefix word (compared with its space trimmed off) or
            // that starts with the prefix. An address line therefore never becomes a store name.
            if (streetPrefixes.any { lower.trimStart() == it.trim() || lower.trimStart().startsWith(it) }) {
                return true
            }
            // The text passed every filter and may be used as a store or pickup name.
            return false
        }
    }

    /**
     * Compiled once per instance and shared by isOfferScreen and parseOffer. parseOffer reads
     * group 1 of each currency pattern as the amount text.
     */
    private val currencyWithPrefixPattern = Pattern.compile("", Pattern.CASE_INSENSITIVE)
    private val currencyDecimalPattern = Pattern.compile("")
    /**
     * parseOffer reads group 1 of each distance pattern as the numeric text. Kilometre values may
     * use a comma decimal; metre values are divided by 1000.
     */
    private val distanceKmPattern = Pattern.compile("", Pattern.CASE_INSENSITIVE)
    private val distanceMeterPattern = Pattern.compile("", Pattern.CASE_INSENSITIVE)
    /**
     * Captures one to three digits before "min" or "minutos". For example, "18 min" gives 18 and
     * "Chegue em 7 minutos" gives 7.
     */
    private val minutesPattern = Pattern.compile("([0-9]{1,3})\\s*(?:min|minutos)", Pattern.CASE_INSENSITIVE)

    /**
     * Returns true when a line reads as a deadline, a schedule, a day name or a short duration.
     * The parsers call it to keep such lines out of store names, destinations and neighborhoods.
     */
    override fun isTimeOrSchedule(text: String): Boolean {
        val clean = text.trim()
        val lower = clean.lowercase()
        
        if (Regex("").matches(clean)) return true
        if (Regex("").matches(clean)) return true
        
        // 1. PALAVRAS-CHAVE DE HORÁRIO DIRETO
        if (
            lower.startsWith("entregue até") ||
            lower.startsWith("entrega até") ||
            lower.startsWith("chegue até") ||
            lower.startsWith("chegue na loja até") ||
            lower.startsWith("chegue no restaurante até") ||
            lower.startsWith("chegar até") ||
            lower.startsWith("chegada até") ||
            lower.startsWith("horário:") ||
            lower.startsWith("horario:") ||
            lower.startsWith("horário de entrega") ||
            lower.startsWith("previsão:") ||
            lower.startsWith("previsto:") ||
            lower.startsWith("tempo restante") ||
            lower.startsWith("tempo para aceitar")
        ) {
            return true
        }
        
        if (Regex("").matches(lower) || Regex("").matches(lower) || Regex("").matches(lower)) return true
        
        // 3. NOMES DE DIAS DA SEMANA
        val weekdays = listOf(
            "", "", "", "", "", "", "", "dom.",
            "", "", "", "", "", "", "", "dom",
            "segunda", "segunda-feira", "terça", "terça-feira",
            "quarta", "quarta-feira", "quinta", "quinta-feira",
            "sexta", "sexta-feira", "sábado", "sabado", "domingo", "hoje", "amanhã", "amanha", "ontem"
        )
        
        // Trailing dots and commas are stripped before the exact comparison, so "Segunda." and
        // "hoje," still equal their list entries.
        val cleanLower = lower.trim().trimEnd('.', ',')
        // A day word matches when it is the whole text, when the text starts with it followed by a
        // comma or space, or when it appears as a space-bounded word inside the text. For example,
        // "entrega hoje às 19h" matches through " hoje ".
        if (weekdays.any { cleanLower == it || lower.startsWith("$it,") || lower.startsWith("$it ") || lower.contains(" $it ") }) {
            return true
        }
        
        // Bare durations count too, such as "45 s", "10 segundos" or "3min", as long as the number
        // has at most three digits and nothing else is on the line.
        if (Regex("""(?i)^\d{1,3}\s*(?:min|minutos|s|seg|segundos)$""").matches(clean)) return true
        
        return false
    }

    /**
     * Returns true only for a new-offer popup. It needs no active-delivery or cancellation phrase,
     * at least one offer action or countdown phrase, and then a price or a distance signal. Bonus
     * popups get an extra check.
     */
    override fun isOfferScreen(screenTexts: List<String>): Boolean {
        if (screenTexts.isEmpty()) return false
        // The strings are joined with spaces and lowercased, so a phrase split across two
        // accessibility nodes can still match over the join.
        val combined = screenTexts.joinToString(" ").lowercase()

        // Se já estamos navegando em uma corrida, NUNCA é uma tela de nova oferta
        val activeDeliveryKeywords = listOf(
            "cheguei ao restaurante", "cheguei na loja", "cheguei na entrega",
            "coletar o pedido", "coletar pedido",
            "aguarde o preparo", "aguardando preparo",
            "aguarde o pedido", "pedido em preparo",
            "código de confirmação de coleta", "código de coleta", "código de retirada",
            "número da coleta", "número de coleta",
            "a caminho do cliente", "saiu para entrega", "iniciar rota de entrega",
            "rota para o cliente", "confirmar entrega", "entrega concluída", "pedido concluído",
            // Regras severas de Status de Pedido e Cancelamentos:
            "cancelar pedido", "pedido cancelado", "corrida cancelada",
            "entrega cancelada", "chamado cancelado", "chamada cancelada",
            "foi cancelado", "foi cancelada", "cancelado pelo", "cancelada pelo",
            "desatribu", "detalhes da corrida", "resumo da entrega", "ganhos da entrega"
        )
        // Any of these phrases vetoes the screen before offer signals are even read. A screen
        // showing both "aceitar" and "pedido cancelado" therefore returns false.
        if (activeDeliveryKeywords.any { combined.contains(it) }) return false

        // Deve conter botão de ação ou cronômetro típico de pop-up de oferta de corrida
        val hasOfferAction = combined.contains("aceitar") || combined.contains("deslize para aceitar") ||
                             combined.contains("toque para aceitar") || combined.contains("tempo para aceitar") ||
                             combined.contains("tempo restante") || combined.contains("segundos restantes") ||
                             combined.contains("nova chamada") || combined.contains("nova entrega") || 
                             combined.contains("novo pedido") || combined.contains("novo pedido pra você") ||
                             combined.contains("") || 
                             (combined.contains("recusar") && (combined.contains("") || combined.contains(""))) ||
                             (combined.contains("rejeitar") && (combined.contains("") || combined.contains("")))

        // Without an accept button, countdown or new-order banner the screen is never an offer,
        // whatever prices or distances it shows.
        if (!hasOfferAction) return false

        // Deve ter identificadores financeiros ou de distância de oferta
        val hasPrice = currencyWithPrefixPattern.matcher(combined).find() ||
                                   currencyDecimalPattern.matcher(combined).find() ||
                                   (combined.contains("") && screenTexts.any { it.trim().matches(Regex("")) })

        // The literal word "distância" also counts as a distance signal even when no number is
        // shown.
        val hasDistance = distanceKmPattern.matcher(combined).find() ||
                          distanceMeterPattern.matcher(combined).find() ||
                          combined.contains("") ||
                          combined.contains("distância")

        // Popup de ganhos extras sem distância nem cronômetro não é oferta
        if (combined.contains("ganhos extras") || combined.contains("você receberá seu extra")) {
            // A bonus or extra-earnings popup survives only if it also shows a distance or
            // mentions a seconds countdown. Otherwise it is not treated as an offer.
            if (!hasDistance) {
                // For example, "ganhos extras" with "15 segundos" but no km still passes, while
                // "ganhos extras" alone returns false here.
                if (!combined.contains("segundos")) return false
            }
        }

        val isOffer = hasOfferAction && (hasPrice || hasDistance)
        if (isOffer) {
            Log.d(TAG, " Tela identificada como NOVA OFERTA Keeta (hasAction=$hasOfferAction, hasPrice=$hasPrice, hasDistance=$hasDistance)")
        }
        return isOffer
    }

    /**
     * Returns a request for a new offer, or null when no usable value, store or destination is
     * found. The first pass fixes value, distances and minutes; the 30-second cache can then
     * short-circuit. The second pass collects store names and destinations with a header-driven
     * mode, and fallbacks fill in a missing store name before the request is built and cached.
     */
    override fun parseOffer(screenTexts: List<String>): DeliveryAnalyzeRequest? {
        // Expande qualquer item com múltiplas linhas
        val lines = screenTexts.flatMap { it.lines() }.map { it.trim() }.filter { it.isNotBlank() }
        // Used only for the order-count search; the per-line passes read the lines list.
        val combinedText = lines.joinToString(" ").lowercase()

        // Stays 0.0 until a source accepts a value. Every money source below is guarded by
        // totalValue == 0.0, so the first qualifying line wins and later lines never overwrite it.
        var totalValue = 0.0
        // These three vals are assigned exactly once, in whichever distance branch below applies.
        val pickupDistance: Double
        val deliveryDistance: Double
        val totalDistance: Double
        // Defaults to 25 minutes. Every line with a minutes match overwrites it, so the last such
        // line on screen wins.
        var estimatedTime = 25

        // Distâncias capturadas na ordem em que aparecem
        val distances = mutableListOf<Double>()

        // Novos campos de captura
        val storeNames = mutableListOf<String>()
        // Filled in the order destinations are found; the last entry becomes the final
        // destination.
        val destinations = mutableListOf<String>()

        // Captura multi-pedidos (ex: "2 pedidos", "3 entregas", "2 coletas")
        val orderCountMatch = Regex("""([2-3])\s*(?:pedidos?|entregas?|coletas?)""", RegexOption.IGNORE_CASE).find(combinedText)
        // Only a count of 2 or 3 is captured. For example, "2 entregas" gives 2, and when nothing
        // matches the offer counts as a single order.
        val orderCount = orderCountMatch?.groupValues?.get(1)?.toIntOrNull() ?: 1

        // Filtro rigoroso para evitar ruídos
        val ignoredKeywords = listOf(
            "keeta", "entregador", "minutos", "min", "", "", "aceitar", "recusar", 
            "rejeitar", "detalhes", "deslize", "ganhos", "tarifa", "nova", "novo", "pedido",
            "entregas", "coletas", "tempo", "restante", "segundos", "distância", "total",
            "retirada", "coleta", "entrega", "destino", "inclui incentivo", "incentivo", "lojas próximas", "novo pedido pra você",
            ""
        )

        // Coleção de linhas para refinar fallback dinâmico/inteligente
        val nonNumericLines = mutableListOf<String>()
        // Address prefixes used only to keep street lines out of nonNumericLines, so the fallback
        // store search does not pick an address.
        val streetPrefixesLocal = listOf(
            "", "", "",
            "avenida ", "alameda ", "",
            "travessa ", "", "praça ",
            "estrada ", "rodovia "
        )

        // First pass: money, distance and minutes are read line by line, in screen order.
        for (i in lines.indices) {
            val lineClean = lines[i].trim()

            // Captura valor monetário com prefixo
            if (totalValue == 0.0) {
                // Amounts from the prefixed pattern are accepted from 3.0 upward. A comma decimal
                // is converted first, so "12,50" becomes 12.5; a smaller match is ignored and
                // later lines are still tried.
                val matcher = currencyWithPrefixPattern.matcher(lineClean)
                if (matcher.find()) {
                    val valStr = matcher.group(1)?.replace(",", ".") ?: "0"
                    val parsedValue = valStr.toDoubleOrNull() ?: 0.0
                    // Exigir no mínimo R$ 3.00
                    if (parsedValue >= 3.0) {
                        totalValue = parsedValue
                    }
                }
            }

            // Rótulo de moeda numa linha e o valor na próxima
            if (totalValue == 0.0 && (lineClean.equals("", ignoreCase = true) || lineClean.equals("", ignoreCase = true))) {
                // Handles a currency label on one line with the amount on the next. For example, a
                // next line of "18,90" gives 18.9, provided it is at least 3.0.
                if (i + 1 < lines.size) {
                    val parsedValue = lines[i + 1].trim().replace(",", ".").toDoubleOrNull() ?: 0.0
                    if (parsedValue >= 3.0) totalValue = parsedValue
                }
            }

            // Captura valor sem prefixo na mesma linha
            if (totalValue == 0.0) {
                // The unprefixed pattern is the weakest signal, so it only sets the value when
                // nothing else did, and only between 4.0 and 250.0 inclusive.
                val matcher = currencyDecimalPattern.matcher(lineClean)
                if (matcher.find()) {
                    val valStr = matcher.group(1)?.replace(",", ".") ?: "0"
                    val parsedValue = valStr.toDoubleOrNull() ?: 0.0
                    // Somente valores entre R$ 4.00 e R$ 250.00
                    if (parsedValue >= 4.0 && parsedValue <= 250.0) {
                        totalValue = parsedValue
                    }
                }
            }

            // Captura quilômetros
            val kmMatcher = distanceKmPattern.matcher(lineClean)
            // Distances found on this line, kept in the order they appear, before being appended
            // to the offer-wide list.
            val currentKmMatches = mutableListOf<Double>()
            while (kmMatcher.find()) {
                val valStr = kmMatcher.group(1)?.replace(",", ".") ?: "0"
                val parsed = valStr.toDoubleOrNull() ?: 0.0
                // Kilometre values must be above 0 and below 100; anything else is dropped
                // silently.
                if (parsed > 0.0 && parsed < 100.0) {
                    currentKmMatches.add(parsed)
                }
            }

            // Captura números isolados em uma linha seguidos da unidade na linha seguinte
            if (Regex("""^[0-9]+(?:[.,][0-9]+)?$""").matches(lineClean)) {
                // The index check keeps the look-ahead inside the list when the number is the last
                // line.
                if (i + 1 < lines.size) {
                    val nextLineLower = lines[i + 1].trim().lowercase()
                    if (nextLineLower == "" || nextLineLower.startsWith("")) {
                        val parsed = lineClean.replace(",", ".").toDoubleOrNull() ?: 0.0
                        if (parsed > 0.0 && parsed < 100.0) {
                            currentKmMatches.add(parsed)
                        }
                    }
                }
            }

            // Captura metros e converte para Km
            val meterMatcher = distanceMeterPattern.matcher(lineClean)
            while (meterMatcher.find()) {
                val valStr = meterMatcher.group(1) ?: "0"
                val meters = valStr.toDoubleOrNull() ?: 0.0
                if (meters > 0.0) {
                    // Metres are converted to kilometres, so "850 m" adds 0.85. Unlike kilometres
                    // there is no upper bound, only a positive check.
                    currentKmMatches.add(meters / 1000.0)
                }
            }

            // Captura tempo estimado
            val minMatcher = minutesPattern.matcher(lineClean)
            if (minMatcher.find()) {
                val valStr = minMatcher.group(1) ?: "25"
                // A match that fails to parse falls back to 25 rather than keeping an earlier
                // line's value.
                estimatedTime = valStr.toIntOrNull() ?: 25
            }

            // Atribuir distâncias capturadas nesta linha de acordo com a ordem:
            if (currentKmMatches.isNotEmpty()) {
                // Appending per line keeps screen order, which the next block reads as pickup
                // first and delivery second.
                distances.addAll(currentKmMatches)
            }
        }

        // Processar distâncias acumuladas
        if (distances.isNotEmpty()) {
            // With one distance it is taken as the total and split 25/75, with each part at least
            // 0.5. For example, 6.0 gives pickup 1.5 and delivery 4.5. For 1.2, pickup becomes 0.5
            // and delivery 0.9, so the parts can add up to more than the total.
            if (distances.size == 1) {
                totalDistance = distances[0]
                pickupDistance = (totalDistance * 0.25).coerceAtLeast(0.5)
                deliveryDistance = (totalDistance * 0.75).coerceAtLeast(0.5)
            } else {
                // With two or more distances, only the first two count. For example, [1.4, 5.2,
                // 3.0] gives pickup 1.4, delivery 5.2 and total 6.6, and the 3.0 is ignored.
                pickupDistance = distances[0]
                deliveryDistance = distances[1]
                totalDistance = pickupDistance + deliveryDistance
            }
        } else {
            // With no distance and a value under 4.0 there is nothing to estimate from, so the
            // offer is dropped. This includes values from 3.0 to 3.99 that the prefixed pattern
            // accepted.
            if (totalValue < 4.0) {
                return null
            }
            // Sem Km, a distância é estimada a partir do valor da corrida
            val estimatedDist = (totalValue / 2.5).coerceIn(2.0, 12.0)
            totalDistance = "".format(Locale.US, estimatedDist).toDouble()
            // The estimated total is split 30/70 between pickup and delivery, unlike the 25/75
            // split used for a single measured distance.
            pickupDistance = totalDistance * 0.30
            deliveryDistance = totalDistance * 0.70
        }

        // Distances alone are not enough; without a value the offer is discarded even when
        // kilometres were found.
        if (totalValue <= 0.0) {
            return null
        }

        // --- Verificação de Oferta Idêntica / Alternância de Tela ---
        val currentTime = System.currentTimeMillis()
        val cached = lastCachedOffer
        // The cache is consulted only within 30 seconds of the cached offer's creation. A hit does
        // not refresh the timestamp, so the window always counts from the first parse.
        if (cached != null && (currentTime - cached.timestamp) < 30000L) {
            // Values are the same when they differ by under 0.05, and distances when they differ
            // by under 0.6 km. For example, 18.90 vs 18.92 with 6.6 vs 7.0 km counts as the same
            // offer.
            val isSamePrice = Math.abs(cached.request.deliveryValue - totalValue) < 0.05
            val cachedTotalDist = cached.request.totalDistance ?: 0.0
            val isSameDistance = Math.abs(cachedTotalDist - totalDistance) < 0.6
            if (isSamePrice && isSameDistance) {
                Log.d(TAG, "\uFE0F Oferta idêntica re-detectada ao alternar de tela. Mantendo dados íntegros: ${cached.request.restaurant} -> ${cached.request.destination}")
                // Returns the cached request unchanged, so a re-read of a partly drawn screen
                // cannot replace names found earlier. The second pass is skipped entirely.
                return cached.request
            }
        }

        // =================================================================================
        // Parsing de Lojas e Destinos de Entrega
        // =================================================================================
        var parsingMode = 0 // 0: inicial/desconhecido, 1: modo coleta, 2: modo entrega
        // Second pass. parsingMode becomes 1 after a store header and 2 after a delivery header;
        // before any header it stays 0, which allows the first-seen store fallback.
        for (i in lines.indices) {
            val lineClean = lines[i].trim()
            val lineLower = lineClean.lowercase().trimStart()

            // Identificar seção de Coleta (Loja / Restaurante)
            val isStoreHeader = (lineLower == "coleta" || lineLower == "retirada" ||
                lineLower == "origem" ||
                lineLower.startsWith("coleta ") || lineLower.startsWith("coleta:") || lineLower.startsWith("coleta -") ||
                lineLower.startsWith("retirada ") || lineLower.startsWith("retirada:") || lineLower.startsWith("retirada -") ||
                lineLower.startsWith("origem ") || lineLower.startsWith("origem:") || lineLower.startsWith("origem -") ||
                lineLower.contains("ponto de coleta") || lineLower.contains("ponto de retirada") ||
                lineLower.contains("buscar em") || lineLower.contains("pegar em") ||
                lineLower == "loja" || lineLower.startsWith("loja:") || lineLower.startsWith("loja ") ||
                lineLower.startsWith("restaurante:") || lineLower.startsWith("restaurante ") ||
                lineLower.startsWith("estabelecimento:") || lineLower.startsWith("estabelecimento ")) &&
                // The header words themselves are on the ignore list: it only keeps out badges
                // such as "Coleta sem demora", not a plain header or one with a colon and name.
                (lineLower == "coleta" || lineLower == "retirada" || lineLower == "loja" || lineClean.contains(":") || !isIgnoredStoreNameOrBadge(lineClean))

            // Identificar seção de Entrega
            val isDeliveryHeader = lineLower == "entrega" || lineLower == "destino" ||
                lineLower.startsWith("entrega") || lineLower.startsWith("destino") ||
                lineLower.startsWith("entregar") || lineLower.contains("ponto de entrega") ||
                lineLower.contains("entregar em") || lineLower.contains("entregar pedido") ||
                lineLower.contains("entrega pedido") || lineLower.contains("levar para") ||
                lineLower.contains("levar pedido")

            // Store headers are tested before delivery headers, so a line that matches both is
            // handled as a store header.
            if (isStoreHeader) {
                parsingMode = 1
                if (lineClean.contains(":")) {
                    // Text after a colon is taken as the store name when it is at least 3
                    // characters, passes the filter and is new. For example, "Loja: Padaria
                    // Central" gives "Padaria Central".
                    val candidate = lineClean.substringAfter(":").trim()
                    if (candidate.length >= 3 && !isIgnoredStoreNameOrBadge(candidate) && !storeNames.contains(candidate)) {
                        storeNames.add(candidate)
                    }
                }
                // Coletar também a próxima linha caso a loja nem comece com "coleta"
                var nextLineIdx = i + 1
                // Looks at up to four following lines (i+1 to i+4). It skips noise and schedule
                // lines, stops at a delivery header, and keeps the first new line of three or more
                // characters.
                while (nextLineIdx < lines.size && nextLineIdx < i + 5) {
                    val nextLine = lines[nextLineIdx].trim()
                    val nextLower = nextLine.lowercase()
                    if (isIgnoredStoreNameOrBadge(nextLine) || isTimeOrSchedule(nextLine) || nextLine.contains("") || nextLine.contains("", ignoreCase = true)) {
                        nextLineIdx++
                        continue
                    }
                    // Stops the look-ahead so a destination header, and the address under it, are
                    // never taken as store names.
                    if (nextLower == "entrega" || nextLower.startsWith("entrega") || nextLower.startsWith("destino")) {
                        break
                    }
                    // A line already collected does not end the look-ahead, so the search moves on
                    // to the next line instead.
                    if (nextLine.length >= 3 && !storeNames.contains(nextLine)) {
                        storeNames.add(nextLine)
                        break
                    }
                    nextLineIdx++
                }
            } else if (isDeliveryHeader) {
                // Delivery headers switch the mode to 2. Later unlabelled lines that look like
                // addresses then go to destinations, and store-name detection stays off for them.
                parsingMode = 2
                if (lineClean.contains(":")) {
                    val candidate = lineClean.substringAfter(":").trim()
                    // Destinations are filtered by isTimeOrSchedule and the exact ignoredKeywords
                    // list rather than isIgnoredStoreNameOrBadge, so street lines are allowed
                    // here.
                    if (candidate.length >= 3 && !isTimeOrSchedule(candidate) && !ignoredKeywords.contains(candidate.lowercase()) && !destinations.contains(candidate)) {
                        destinations.add(candidate)
                    }
                }
                // Captura conteúdo na linha abaixo
                var nextLineIdx = i + 1
                // Same four-line look-ahead as for stores, but it does not stop at another header;
                // the first new line of three or more characters that is not noise is taken.
                while (nextLineIdx < lines.size && nextLineIdx < i + 5) {
                    val nextLine = lines[nextLineIdx].trim()
                    val nextLower = nextLine.lowercase()
                    if (isTimeOrSchedule(nextLine) || nextLine.contains("") || nextLine.contains("", ignoreCase = true) || ignoredKeywords.contains(nextLower)) {
                        nextLineIdx++
                        continue
                    }
                    if (nextLine.length >= 3 && !destinations.contains(nextLine)) {
                        destinations.add(nextLine)
                        break
                    }
                    nextLineIdx++
                }
            } else {
                // Linha de conteúdo normal
                if (parsingMode == 0) {
                    // Only lines seen before any header are collected as plain candidates, and
                    // only when they do not look like street addresses.
                    val isPotentialStreetAddress = streetPrefixesLocal.any {
                        lineLower.startsWith(it) || lineLower.contains(" $it ")
                    }
                    if (!isPotentialStreetAddress) {
                        if (!isIgnoredStoreNameOrBadge(lineClean) && !isTimeOrSchedule(lineClean)) {
                            // A candidate must be 3 to 60 characters, pass both filters and not be
                            // an exact ignored keyword. The leading whitespace is trimmed before
                            // storing.
                            if (!lineClean.contains("") && !lineClean.contains("", ignoreCase = true) && !ignoredKeywords.contains(lineLower) && lineClean.length in 3..60) {
                                nonNumericLines.add(lineClean.trimStart())
                            }
                        }
                    }
                }

                // Recognizes a fixed set of chain and shop-type name prefixes. It also recognizes
                // "Restaurante " followed by at least two more characters: "Restaurante Sol" (15
                // characters) qualifies, while "Restaurante X" (13) does not.
                val isExplicitRestaurantName = lineClean.startsWith("McDonald", ignoreCase = true) ||
                                               lineClean.startsWith("Burger", ignoreCase = true) ||
                                               lineClean.startsWith("Habib", ignoreCase = true) ||
                                               lineClean.startsWith("Pizzaria", ignoreCase = true) ||
                                               lineClean.startsWith("Subway", ignoreCase = true) ||
                                               lineClean.startsWith("Outback", ignoreCase = true) ||
                                               lineClean.startsWith("Padaria", ignoreCase = true) ||
                                               lineClean.startsWith("Lanchonete", ignoreCase = true) ||
                                               lineClean.startsWith("Sodiê", ignoreCase = true) ||
                                               (lineClean.startsWith("Restaurante ", ignoreCase = true) && lineClean.trim().length > 13)

                // A line counts as a likely store when it has one of those prefixes, or when it
                // passes the second substring test without containing the provider's own name.
                val isLikelyStoreLine = isExplicitRestaurantName ||
                    (lineClean.contains("", ignoreCase = true) && !lineClean.contains("Keeta", ignoreCase = true))

                // A likely store line is kept in any mode except delivery mode. The continue then
                // skips the destination checks, so the same line never becomes both store and
                // destination.
                if (isLikelyStoreLine && parsingMode != 2 && !isIgnoredStoreNameOrBadge(lineClean) && !isTimeOrSchedule(lineClean)) {
                    // Modo provável de coleta
                    if (!storeNames.contains(lineClean)) {
                        storeNames.add(lineClean)
                    }
                    continue
                }

                // Destinations are collected in delivery mode, or before any header once a store
                // is known. That covers screens that list the store and then the address with no
                // section titles.
                if ((parsingMode == 2 || (parsingMode == 0 && storeNames.isNotEmpty())) &&
                    !isTimeOrSchedule(lineClean) &&
                    !ignoredKeywords.contains(lineLower)) {
                    // Modo provável de entrega
                    if (!lineClean.contains("") && !lineClean.contains("", ignoreCase = true)) {
                        val hasDestinationLabel = lineClean.startsWith("Destino:", ignoreCase = true) ||
                            lineClean.startsWith("Entrega:", ignoreCase = true) ||
                            lineClean.startsWith("Entregar em:", ignoreCase = true) ||
                            lineClean.startsWith("Levar para:", ignoreCase = true)
                        // Address evidence is a place-type word such as Avenida, Travessa, Vila or
                        // Jardim, or a hit in NeighborhoodService's known neighborhood or city
                        // checks.
                        val looksLikeAddress = lineClean.contains("Bairro", ignoreCase = true) ||
                            lineClean.contains("", ignoreCase = true) ||
                            lineClean.contains("Avenida", ignoreCase = true) ||
                            lineClean.contains("", ignoreCase = true) ||
                            lineClean.contains("", ignoreCase = true) ||
                            lineClean.contains("Alameda", ignoreCase = true) ||
                            lineClean.contains("Travessa", ignoreCase = true) ||
                            lineClean.contains("Praça", ignoreCase = true) ||
                            lineClean.contains("Vila ", ignoreCase = true) ||
                            lineClean.contains("Jardim ", ignoreCase = true) ||
                            lineClean.contains("Parque ", ignoreCase = true) ||
                            lineClean.contains("Morro ", ignoreCase = true) ||
                            lineClean.contains("Alto ", ignoreCase = true) ||
                            lineClean.contains("Cidade ", ignoreCase = true) ||
                            lineClean.contains("Chácara ", ignoreCase = true) ||
                            lineClean.contains("Conjunto ", ignoreCase = true) ||
                            NeighborhoodService.isKnownNeighborhood(lineClean) ||
                            NeighborhoodService.isKnownCity(lineClean)

                        // A line with neither a label nor address evidence is accepted only as the
                        // first destination in delivery mode, and only when it is 3 to 60
                        // characters. In mode 0 such lines are always skipped.
                        if (!hasDestinationLabel && !looksLikeAddress) {
                            // Sem indício de endereço: só aceita a primeira linha curta no modo entrega
                            if (parsingMode != 2 || destinations.isNotEmpty()) continue
                            if (lineClean.length !in 3..60) continue
                        }

                        // The labels are removed with case-sensitive replaces. For example,
                        // "Destino: Rua das Flores 12" becomes "Rua das Flores 12"; a cleaned text
                        // shorter than 3 characters or that reads as a schedule is dropped.
                        val cleanDest = lineClean.replace("Destino:", "")
                            .replace("Entrega:", "")
                            .replace("Entregar em:", "")
                            .replace("Levar para:", "")
                            .trim()
                        if (cleanDest.length >= 3 && !isTimeOrSchedule(cleanDest) && !destinations.contains(cleanDest)) {
                            destinations.add(cleanDest)
                        }
                    }
                }
            }
        }

        // Se ainda não encontramos o nome da loja, tentar aplicar a busca dinâmica de extractStoreName
        if (storeNames.isEmpty()) {
            // The first fallback reuses extractStoreName on the whole screen. Its result must
            // still pass the badge filter before it is accepted.
            val fallbackExtracted = extractStoreName(lines)
            if (!fallbackExtracted.isNullOrBlank() && !isIgnoredStoreNameOrBadge(fallbackExtracted)) {
                storeNames.add(fallbackExtracted)
            }
        }

        // Fallback secundário de linhas não-numéricas ignorando bairros
        val fallbackStoreLines = nonNumericLines.filter { it.length in 3..60 && !isIgnoredStoreNameOrBadge(it) && !isTimeOrSchedule(it) }
        if (storeNames.isEmpty() && fallbackStoreLines.isNotEmpty()) {
            // Prefers the first candidate that is not a known neighborhood or city and does not
            // contain "Bairro". Otherwise it takes the first candidate as it stands.
            val storeCandidate = fallbackStoreLines.find { 
                            !(NeighborhoodService.isKnownNeighborhood(it) || 
                            NeighborhoodService.isKnownCity(it) ||
                            it.contains("Bairro", ignoreCase = true))
            }
            storeNames.add(storeCandidate ?: fallbackStoreLines[0])
        }

        // Filtrar destinos válidos
        val filteredDestinations = destinations.filter { !isTimeOrSchedule(it) && it.length >= 3 && !ignoredKeywords.contains(it.lowercase()) }
        // Drops the offer when neither a store nor a destination survived, so a screen with a
        // price and distance but no place names produces no request.
        if (storeNames.isEmpty() && filteredDestinations.isEmpty()) {
            Log.w(TAG, "\uFE0F Oferta sem loja e sem destino identificáveis descartada para evitar falso chamado.")
            return null
        }

        // Several stores are joined with " + ", up to three. For example, ["A", "B", "C", "D"]
        // gives "A + B + C". With none, a generic partner-store label is used.
        val finalStoreName = when {
            storeNames.size >= 2 -> storeNames.take(3).joinToString(" + ")
            storeNames.size == 1 -> storeNames[0]
            fallbackStoreLines.isNotEmpty() -> fallbackStoreLines.first()
            else -> "Loja Parceira"
        }

        // The last destination collected wins. With none, a generic region label is used,
        // including the order count when it is 2 or 3.
        val finalDestinationName = when {
            filteredDestinations.isNotEmpty() -> filteredDestinations.last()
            orderCount > 1 -> "Região de Entrega ($orderCount pedidos)"
            else -> "Região de Entrega"
        }

        Log.i(TAG, " Oferta Keeta ($orderCount pedidos): R$ $totalValue | $totalDistance km | Lojas: $finalStoreName -> Destinos: $finalDestinationName")

        // Built only after every check passed. It is then stored as the new cache entry with a
        // fresh timestamp, so the next 30-second comparison window starts from this parse.
        val result = DeliveryAnalyzeRequest(
            deliveryValue = totalValue,
            pickupDistance = pickupDistance,
            deliveryDistance = deliveryDistance,
            totalDistance = totalDistance,
            estimatedMinutes = estimatedTime,
            restaurant = finalStoreName,
            destination = finalDestinationName,
            provider = providerId
        )

        // Guardar em cache temporal
        lastCachedOffer = CachedOffer(System.currentTimeMillis(), result)

        return result
    }

    /**
     * Collects candidate pickup or delivery codes from every line. Each line is tried against each
     * pattern and group 1 of every match is taken. Codes keep screen order, duplicates are
     * skipped, and an empty list means nothing was found.
     */
    override fun extractDeliveryCodes(screenTexts: List<String>): List<String> {
        val lines = screenTexts.flatMap { it.lines() }.map { it.trim() }.filter { it.isNotBlank() }
        val codes = mutableListOf<String>()
        
        // Regexes para capturar padrões de códigos no app da Keeta
        val patterns = listOf(
            Regex(""),
            Regex("""(?i)(?:c[oó]digo(?:\s+de\s+coleta)?|c[oó]d|pedido|coleta)[:.]?\s*#?([0-9A-Za-z]{3,8})""")
        )

        // Words the code pattern can capture after a keyword that are not codes. They are compared
        // in lowercase, so "Pedido Cliente" yields nothing.
        val ignoredWords = setOf("keeta", "coleta", "entrega", "pedido", "conclu", "concluido", "concluida", "concluir", "finalizado", "finalizada", "finalizar", "cancelado", "cancelada", "sucesso", "cliente", "restaurante", "loja", "rotas", "ajuda", "suporte", "atraso", "preparo", "retirada", "passo")

        for (line in lines) {
            for (pattern in patterns) {
                val matches = pattern.findAll(line)
                for (match in matches) {
                    val codeValue = match.groupValues[1].trim()
                    if (codeValue.isNotEmpty()) {
                        val lowerVal = codeValue.lowercase()
                        // The comparison with the ignored words is case-insensitive, but
                        // duplicates are checked on the original text, so "a7b9" and "A7B9" are
                        // both kept.
                        if (lowerVal !in ignoredWords && !codes.contains(codeValue)) {
                            codes.add(codeValue)
                        }
                    }
                }
            }
        }
        return codes
    }

    /**
     * Returns the first known neighborhood found in any non-schedule line, scanning lines in
     * screen order, or null when none matches.
     */
    override fun extractNeighborhoodFromTexts(screenTexts: List<String>): String? {
        val expandedTexts = screenTexts.flatMap { it.lines() }.map { it.trim() }.filter { it.isNotBlank() }
        
        // Longest names are tried first, so a line containing both a long name and a shorter name
        // inside it reports the longer one. The sorted copy is rebuilt on every call.
        val sortedNeighborhoods = NeighborhoodService.KNOWN_NEIGHBORHOODS.sortedByDescending { it.length }
        for (line in expandedTexts) {
            if (isTimeOrSchedule(line)) continue
            for (neighborhood in sortedNeighborhoods) {
                // The neighborhood is escaped, so characters such as '.' or '(' in a name are
                // matched literally. A new regex is compiled for each name on each line.
                val regex = Regex("" + Regex.escape(neighborhood) + "", RegexOption.IGNORE_CASE)
                if (regex.containsMatchIn(line)) {
                    return neighborhood
                }
            }
        }
        return null
    }

    /**
     * Builds one candidate for each line that yields an address: street lines through three
     * pattern attempts plus a next-line number fallback, and labelled lines. Each candidate is
     * tagged with status flags from nearby lines, and one is chosen, preferring drop-offs and
     * skipping excluded or delivered ones.
     */
    override fun extractCustomerAddress(screenTexts: List<String>, excludeStreet: String?): CustomerAddress? {
        val lines = screenTexts.flatMap { it.lines() }.map { it.trim() }.filter { it.isNotBlank() }
        val streetPrefixes = listOf(
            "", "", "",
            "avenida", "alameda", "",
            "travessa", "", "praça", "",
            "estrada", "", "rodovia", ""
        )

        // Each Candidate carries the address, the line index it came from and the three window
        // flags. The index also limits where the next candidate's window can start.
        val candidates = mutableListOf<Candidate>()

        for (i in lines.indices) {
            val line = lines[i].trim().trimStart()
            val lower = line.lowercase()

            var customerAddress: CustomerAddress? = null

            var nextLineContent = ""

            var isDropOffStreet = false
            // A line counts as a street line when it starts with a prefix or contains one as a
            // space-bounded word.
            if (streetPrefixes.any { lower.startsWith(it) || lower.startsWith("$it ") || lower.contains(" $it ") }) {
                isDropOffStreet = true

                if (i + 1 < lines.size) {
                    val potentialNextLine = lines[i + 1].trim().trimStart()
                    val nextLower = potentialNextLine.lowercase()

                    // The next line is kept as number or complement text unless it is an invalid
                    // number line, an order number, a deadline, a chat button, an item count,
                    // another street, or shorter than 3 characters.
                    if (!isInvalidHouseNumberLine(potentialNextLine) &&
                        !nextLower.startsWith("#") &&
                        !nextLower.startsWith("entregue até") &&
                        !nextLower.startsWith("chat") &&
                        !nextLower.contains("itens") &&
                        !streetPrefixes.any { nextLower.startsWith(it) } &&
                        potentialNextLine.length >= 3
                    ) {
                        nextLineContent = potentialNextLine
                    }
                }
            }

            if (isDropOffStreet) {
                var regexFound = false

                // First attempt: the text before the first comma is the street. From the match on
                // the text after the comma, group 1 is the neighborhood and an optional group 2
                // the number.
                if (line.contains(",")) {
                    val beforeComma = line.substringBefore(",").trim()
                    val afterComma = line.substringAfter(",").trim()
                    val bairroNumMatch = Regex("", RegexOption.IGNORE_CASE).find(afterComma)
                    if (bairroNumMatch != null) {
                        val bairro = bairroNumMatch.groupValues[1].trim()
                        val checkNumber = bairroNumMatch.groupValues.getOrNull(2)?.trim() ?: ""
                        
                        // The next line beats an inline number. For example, street "Rua A",
                        // neighborhood "Centro" and next line "120" give "Rua A, Centro - 120";
                        // with no number at all the display is "Rua A, Centro".
                        val finalNumber = if (nextLineContent.isNotBlank()) nextLineContent else if (checkNumber.isNotBlank()) checkNumber else ""
                        val finalStreet = if (finalNumber.isNotBlank()) "$beforeComma, $bairro - $finalNumber" else "$beforeComma, $bairro"
                        customerAddress = CustomerAddress(
                            street = beforeComma,
                            neighborhood = bairro,
                            number = finalNumber,
                            fullDisplay = finalStreet
                        )
                        regexFound = true
                    }
                }

                // Second attempt, used only when the comma split found nothing. It takes street,
                // neighborhood and an optional number from groups 1 to 3 and builds the display
                // the same way.
                if (!regexFound) {
                    val commaMatch = Regex("").find(line)
                    if (commaMatch != null) {
                        val street = commaMatch.groupValues[1].trim()
                        val bairro = commaMatch.groupValues[2].trim()
                        val checkNumber = commaMatch.groupValues.getOrNull(3)?.trim() ?: ""

                        val finalNumber = if (nextLineContent.isNotBlank()) nextLineContent else if (checkNumber.isNotBlank()) checkNumber else ""
                        val finalStreet = if (finalNumber.isNotBlank()) "$street, $bairro - $finalNumber" else "$street, $bairro"
                        customerAddress = CustomerAddress(
                            street = street,
                            neighborhood = bairro,
                            number = finalNumber,
                            fullDisplay = finalStreet
                        )
                        regexFound = true
                    }
                }

                // Third attempt. Its result is kept only when the street part itself contains a
                // street prefix and the neighborhood part is not an invalid number line.
                if (!regexFound) {
                    val dashMatch = Regex("").find(line)
                    if (dashMatch != null) {
                        val street = dashMatch.groupValues[1].trim()
                        val bairro = dashMatch.groupValues[2].trim()
                        val checkNumber = dashMatch.groupValues.getOrNull(3)?.trim() ?: ""

                        var hasStartingStreetPrefix = false
                        val lowerBase = street.lowercase()
                        for (prefix in streetPrefixes) {
                            if (lowerBase.startsWith(prefix) || lowerBase.startsWith("$prefix ") || lowerBase.contains(" $prefix ")) {
                                hasStartingStreetPrefix = true
                                break
                            }
                        }

                        if (hasStartingStreetPrefix && !isInvalidHouseNumberLine(bairro)) {
                            val finalNumber = if (nextLineContent.isNotBlank()) nextLineContent else if (checkNumber.isNotBlank()) checkNumber else ""
                            val finalStreet = if (finalNumber.isNotBlank()) "$street, $bairro - $finalNumber" else "$street, $bairro"
                            customerAddress = CustomerAddress(
                                street = street,
                                neighborhood = bairro,
                                number = finalNumber,
                                fullDisplay = finalStreet
                            )
                        }
                    }
                }

                // Last attempt for street lines: the next line is read as a house number, which is
                // kept only if isValidHouseNumber accepts it.
                if (customerAddress == null && i + 1 < lines.size) {
                    val nextLine = lines[i + 1].trim()
                    if (!isInvalidHouseNumberLine(nextLine)) {
                        val numMatch = Regex("", RegexOption.IGNORE_CASE).find(nextLine)
                        if (numMatch != null) {
                            val number = numMatch.groupValues[1].trim()
                            val complement = numMatch.groupValues.getOrNull(2)?.trim() ?: ""
                            
                            if (isValidHouseNumber(number, nextLine)) {
                                // The complement group is used when there is no separate next-line
                                // content, or when that content is this same next line. Otherwise
                                // the earlier next-line content wins. The display becomes "street,
                                // number - complement".
                                val finalNumber = if (nextLineContent.isBlank() || nextLineContent == nextLine) complement else nextLineContent
                                val finalStreet = if (finalNumber.isNotBlank()) "$line, $number - $finalNumber" else "$line, $number"
                                customerAddress = CustomerAddress(
                                    street = line,
                                    number = number,
                                    complement = finalNumber,
                                    fullDisplay = finalStreet
                                )
                            }
                        }
                    }
                }
            }

            // Labelled lines ("entregar em:", "destino:", "endereço:") are parsed even without a
            // street prefix, but only when no street pattern already produced an address.
            if (customerAddress == null && (lower.startsWith("entregar em:") || lower.startsWith("destino:") || lower.startsWith("endereço:"))) {
                val addrContent = line.substringAfter(":").trim()
                if (addrContent.contains(",")) {
                    val street = addrContent.substringBefore(",").trim()
                    val afterComma = addrContent.substringAfter(",").trim()
                    val commaMatch = Regex("", RegexOption.IGNORE_CASE).find(afterComma)
                    if (commaMatch != null) {
                        customerAddress = CustomerAddress(
                            street = street,
                            neighborhood = commaMatch.groupValues[1].trim(),
                            fullDisplay = addrContent
                        )
                    }
                } else {
                    // Without a comma, the first run of one to six digits is stored in the
                    // neighborhood field and the text before it in street. For example, "Destino:
                    // Rua B 45" gives street "Rua B" and neighborhood "45".
                    val numMatch = Regex("""([0-9]{1,6})""").find(addrContent)
                    if (numMatch != null) {
                        val num = numMatch.value
                        val before = addrContent.substringBefore(num).trim().trimEnd(',', '-')
                        customerAddress = CustomerAddress(
                            street = if (before.isNotBlank()) before else addrContent,
                            neighborhood = num,
                            fullDisplay = addrContent
                        )
                    }
                }
            }

            if (customerAddress != null) {
                // The status window spans from two lines before to three lines after the match. It
                // never starts at or before the previous candidate's line, so each candidate's
                // flags come mostly from its own surroundings.
                val windowStart = if (candidates.isNotEmpty()) candidates.last().index + 1 else 0
                val windowEnd = (i + 3).coerceAtMost(lines.size - 1)
                val windowContext = lines.subList(maxOf(windowStart, i - 2), windowEnd + 1).joinToString(" ").lowercase()

                val isDelivered = windowContext.contains("entregue") ||
                                  windowContext.contains("concluído") || windowContext.contains("concluida") ||
                                  windowContext.contains("finalizado")

                val isActive = windowContext.contains("a caminho") || windowContext.contains("entregar até") ||
                               windowContext.contains("cheguei") || windowContext.contains("rotas") ||
                               windowContext.contains("código") || windowContext.contains("concluir entrega")

                // Pickup-related words near the address, including "restaurante" anywhere in the
                // window, mark the candidate as a store address rather than the customer's.
                val isStorePickup = windowContext.contains("coleta") || windowContext.contains("retirada") ||
                                    windowContext.contains("ponto de coleta") || windowContext.contains("chegue na loja") ||
                                    windowContext.contains("coletar o pedido") || windowContext.contains("coletar pedido") ||
                                    windowContext.contains("aguarde o preparo") || windowContext.contains("pedido em preparo") ||
                                    windowContext.contains("restaurante")

                candidates.add(Candidate(customerAddress, i, isDelivered, isActive, isStorePickup))
            }
        }

        if (candidates.isEmpty()) return null

        // Customer drop-offs are preferred. If every candidate looks like a store pickup, the full
        // list is used so that something is still returned.
        val dropOffs = candidates.filter { !it.isStorePickup }
        val pool = if (dropOffs.isNotEmpty()) dropOffs else candidates

        // With several candidates the choice falls through four steps. The first not delivered and
        // not on the excluded street wins. Otherwise the first not on the excluded street, then
        // the first active and not delivered, and finally the first candidate.
        if (pool.size > 1) {
            val notDelivered = pool.find {
                !it.isDelivered &&
                !(excludeStreet != null && it.address.street.contains(excludeStreet, ignoreCase = true))
            }
            if (notDelivered != null) return notDelivered.address

            if (excludeStreet != null && excludeStreet.isNotBlank()) {
                val notMatching = pool.find { !it.address.street.contains(excludeStreet, ignoreCase = true) }
                if (notMatching != null) return notMatching.address
            }

            val activeCandidate = pool.find { it.isActive && !it.isDelivered }
            if (activeCandidate != null) return activeCandidate.address
        }
        return pool.first().address
    }

    /**
     * Returns true when a line cannot hold a house number or complement. That covers empty lines,
     * a leading '#', item, order, volume or minute wording, long digit runs, ignored labels and
     * button words.
     */
    fun isInvalidHouseNumberLine(line: String): Boolean {
        val clean = line.trim()
        val lower = clean.lowercase()

        if (clean.isEmpty()) return true
        if (clean.startsWith("#")) return true

        // Minutes are matched as a whole word, so "15 min" is rejected while "Rua Minas 40" passes
        // this check.
        if (lower.contains("item") || lower.contains("itens") || lower.contains("pedido") || lower.contains("pedidos") ||
            lower.contains("volume") || lower.contains("volumes") || Regex("\\bmin(?:utos?)?\\b").containsMatchIn(lower) || lower.contains("") ||
            lower.contains("") || lower.contains("") || lower.contains("chegue") || lower.contains("") || lower.contains("")) {
            return true
        }

        if (Regex("").matches(clean)) return true

        if (Regex("").matches(clean)) return true

        // Seven or more digits alone, such as "1234567", are rejected; "123456" passes this check.
        if (Regex("^[0-9]{7,}$").matches(clean)) return true

        if (isIgnoredStoreNameOrBadge(clean)) return true

        val badButtons = listOf("rotas", "rota", "cliente", "restaurante", "loja", "suporte", "chat", "ajuda", "voltar", "ligar", "detalhes", "coletar", "entregar", "cheguei", "go to delivery details", "delivery details")
        // Button words are also tested as plain substrings, so any line containing "loja", "chat"
        // or "cliente" anywhere is rejected.
        if (badButtons.any { lower == it || lower.startsWith("$it ") || lower.contains(it) }) return true

        return false
    }

    /**
     * Accepts a number of one to five characters, unless the full line has a '#' or item wording.
     * Empty strings and longer values such as "123456" return false.
     */
    fun isValidHouseNumber(numStr: String, fullLine: String): Boolean {
        if (numStr.isEmpty() || numStr.length > 5) return false
        if (fullLine.contains("#")) return false
        val lower = fullLine.lowercase()
        if (lower.contains("item") || lower.contains("itens") || lower.contains("") || lower.contains("")) {
            return false
        }
        return true
    }

    /**
     * Decides whether the driver is still on the way to the store, with the checks in a fixed
     * order. Delivery-stage phrases return false, a visible arrival button or prompt returns true,
     * and pickup phrases return false. Otherwise the result comes from the timed or route phrases.
     */
    fun isStillHeadingToStore(screenTexts: List<String>): Boolean {
        val combined = screenTexts.flatMap { it.lines() }.map { it.trim() }.filter { it.isNotBlank() }.joinToString(" ").lowercase()
        // Já na etapa de entrega ao cliente
        val noLongerNeeded = combined.contains("cheguei na entrega") ||
                             combined.contains("entrega em mãos") ||
                             combined.contains("entregue até") ||
                             combined.contains("para finalizar a entrega") ||
                             combined.contains("peça o código de entrega") ||
                             combined.contains("código de entrega")

        // Once the screen reaches the customer leg, nothing else on it can make this true.
        if (noLongerNeeded) return false

        // Botão/aviso de chegada à loja ainda visível: continua a caminho da loja
        val alreadyArrivedAtStore = combined.contains("cheguei na loja") ||
                                    combined.contains("cheguei ao restaurante") ||
                                    combined.contains("cheguei no restaurante") ||
                                    combined.contains("cheguei no local") ||
                                    combined.contains("cheguei ao local") ||
                                    combined.contains("confirmar chegada") ||
                                    combined.contains("você chegou na loja") ||
                                    combined.contains("você chegou ao restaurante") ||
                                    combined.contains("estou na loja")

        // This check comes before the pickup check, so a screen showing both "confirmar chegada"
        // and "confirmar coleta" still counts as heading to the store.
        if (alreadyArrivedAtStore) return true

        val arrivedAtStoreTimed = combined.contains("chegue na loja até") ||
                                  combined.contains("chegue no restaurante até") ||
                                  combined.contains("chegue na loja") ||
                                  combined.contains("chegue ao restaurante") ||
                                  combined.contains("chegue até") ||
                                  combined.contains("chegar até")

        val arrivedAtStoreRoute = combined.contains("dirija-se ao restaurante") ||
                                  combined.contains("dirija-se à loja") ||
                                  combined.contains("a caminho do restaurante") ||
                                  combined.contains("a caminho da loja") ||
                                  combined.contains("deslocamento para o restaurante") ||
                                  combined.contains("navegar para o restaurante") ||
                                  combined.contains("navegar para a loja") ||
                                  combined.contains("navegar até a loja")

        val confirmedPickup = combined.contains("coletar o pedido") ||
                              combined.contains("coletar os pedidos") ||
                              combined.contains("coletar pedido") ||
                              combined.contains("confirmar coleta") ||
                              combined.contains("deslize para confirmar coleta") ||
                              combined.contains("deslize para coletar") ||
                              combined.contains("retirar o pedido") ||
                              combined.contains("retirar pedido")

        // Pickup phrases beat the timed and route phrases, so "chegue na loja até" next to
        // "coletar o pedido" returns false.
        if (confirmedPickup) return false

        return arrivedAtStoreTimed || arrivedAtStoreRoute
    }

    /**
     * True only when the driver is at the store waiting for or confirming pickup. It is false
     * whenever isStillHeadingToStore is true, or when the shorter list of arrival phrases below is
     * on screen.
     */
    fun hasPendingPickupAtStore(screenTexts: List<String>): Boolean {
        if (isStillHeadingToStore(screenTexts)) return false

        val combined = screenTexts.flatMap { it.lines() }.map { it.trim() }.filter { it.isNotBlank() }.joinToString(" ").lowercase()
        
        val alreadyArrivedAtStore = combined.contains("cheguei na loja") ||
                                    combined.contains("cheguei ao restaurante") ||
                                    combined.contains("cheguei no restaurante") ||
                                    combined.contains("cheguei no local") ||
                                    combined.contains("confirmar chegada") ||
                                    combined.contains("você chegou na loja")

        // This catches arrival phrases on screens where isStillHeadingToStore already returned
        // false because of delivery-stage wording.
        if (alreadyArrivedAtStore) return false

        val waitingForPickupList = combined.contains("confirmar coleta") ||
                                   combined.contains("deslize para confirmar coleta") ||
                                   combined.contains("deslize para coletar") ||
                                   combined.contains("coletar o pedido") ||
                                   combined.contains("coletar os pedidos") ||
                                   combined.contains("coletar pedido") ||
                                   combined.contains("retirar o pedido") ||
                                   combined.contains("retirar pedido") ||
                                   combined.contains("código de confirmação de coleta") ||
                                   combined.contains("chegada confirmada") ||
                                   combined.contains("aguardando pedido na loja")

        return waitingForPickupList
    }

    /**
     * True when the screen mentions a next stop, a route to a store or an arrival prompt, and
     * hasPendingPickupAtStore is false.
     */
    fun isHeadingToNextStore(screenTexts: List<String>): Boolean {
        val combined = screenTexts.flatMap { it.lines() }.map { it.trim() }.filter { it.isNotBlank() }.joinToString(" ").lowercase()
        // Menção direta a próxima parada em rota
        val mentionsNextStop = combined.contains("próxima coleta") ||
                               combined.contains("próximo restaurante") ||
                               combined.contains("próxima loja") ||
                               combined.contains("segunda coleta") ||
                               combined.contains("terceira coleta") ||
                               combined.contains("coleta 2") ||
                               combined.contains("coleta 3") ||
                               combined.contains("ir para a loja") ||
                               combined.contains("ir para o restaurante") ||
                               combined.contains("dirija-se ao restaurante") ||
                               combined.contains("dirija-se à loja") ||
                               combined.contains("a caminho do restaurante") ||
                               combined.contains("a caminho da loja") ||
                               combined.contains("a caminho da próxima") ||
                               combined.contains("navegar para o restaurante") ||
                               combined.contains("navegar para a loja") ||
                               combined.contains("navegar até a loja") ||
                               combined.contains("confirmar chegada") ||
                               combined.contains("você já chegou") ||
                               combined.contains("cheguei ao restaurante") ||
                               combined.contains("cheguei na loja")

        if (!mentionsNextStop) return false
        // A pending pickup at the current store takes priority over any next-stop wording.
        if (hasPendingPickupAtStore(screenTexts)) return false

        return true
    }

    /**
     * Searches for a store name with three strategies in order. First a line that starts with a
     * store keyword; then the lines after a bare pickup header; and, outside the delivery stage, a
     * line above a street address. Any "(N pedidos)" suffix is removed, and the result is null
     * when all three fail.
     */
    override fun extractStoreName(screenTexts: List<String>): String? {
        val lines = screenTexts.flatMap { it.lines() }.map { it.trim() }.filter { it.isNotBlank() }
        val combined = lines.joinToString(" ").lowercase()

        // Only the third, address-based strategy is skipped in the delivery stage, because the
        // street then belongs to the customer. The first two strategies always run.
        val isDeliveryStage = combined.contains("a caminho do cliente") ||
                              combined.contains("cheguei na entrega") ||
                              combined.contains("entrega em mãos") ||
                              combined.contains("para finalizar a entrega") ||
                              combined.contains("peça o código de entrega") ||
                              combined.contains("código de entrega ao cliente") ||
                              (combined.contains("cliente") && combined.contains("rotas") && !combined.contains("restaurante"))

        // Keywords are tried in list order for each line, and the first one whose extracted text
        // passes the filters wins.
        val storeKeywords = listOf("restaurante", "loja", "coleta em", "retirar em", "estabelecimento", "ponto de coleta", "coleta")

        for (line in lines) {
            val lineTrim = line.trimStart()
            val lineLower = lineTrim.lowercase().trim()
            for (kw in storeKeywords) {
                if (lineLower.startsWith("$kw:") || lineLower.startsWith("$kw -") || lineLower.startsWith("$kw ")) {
                    // With a colon, the text after it is used. Otherwise the text after the
                    // keyword is used, so "Restaurante Sabor Caseiro" gives "Sabor Caseiro".
                    val extracted = if (lineTrim.contains(":")) {
                        lineTrim.substringAfter(":").trim()
                    } else {
                        val kwIdx = lineTrim.indexOf(kw, ignoreCase = true)
                        if (kwIdx >= 0) {
                            lineTrim.substring(kwIdx + kw.length).trim().trimStart()
                        } else {
                            lineTrim.trim()
                        }
                    }
                    if (extracted.length >= 3 && !isIgnoredStoreNameOrBadge(extracted) && !isTimeOrSchedule(extracted)) {
                        // Removes an order-count suffix. For example, "Padaria Central (2
                        // pedidos)" becomes "Padaria Central".
                        return extracted.replace(Regex("""\(\d+\s*pedidos?\)""", RegexOption.IGNORE_CASE), "").trim()
                    }
                }
            }
        }

        for (i in lines.indices) {
            val l = lines[i].lowercase().trim()
            // A standalone header is on the ignore list itself, so only the lines after it are checked.
            if (l == "coleta" || l == "retirada" || l == "ponto de coleta" || l == "buscar em") {
                // Checks the next four lines and returns the first one that passes the length,
                // badge and schedule filters.
                for (j in 1..4) {
                    if (i + j < lines.size) {
                        val candidate = lines[i + j].trim()
                        if (candidate.length >= 3 && !isIgnoredStoreNameOrBadge(candidate) && !isTimeOrSchedule(candidate)) {
                            return candidate.replace(Regex("""\(\d+\s*pedidos?\)""", RegexOption.IGNORE_CASE), "").trim()
                        }
                    }
                }
            }
        }

        if (!isDeliveryStage) {
            val pickupKeywords = listOf(
                "", "", "", "",
                "avenida", "alameda", "",
                "travessa", "", "praça", "",
                "estrada", "estr.",
                "rodovia", "",
                "viela", "largo"
            )
            for (i in lines.indices) {
                val l = lines[i].trim().trimStart().lowercase()
                // On a street line, the three lines above are checked nearest first, skipping
                // customer labels and noise; the first remaining line is returned. Unlike the
                // other two strategies, no minimum length is required here.
                if (pickupKeywords.any { l.startsWith(it) || l.startsWith("$it ") || l.contains(" $it ") }) {
                    if (i > 0) {
                        for (j in 1..3) {
                            if (i - j >= 0) {
                                val candidate = lines[i - j].trim()
                                val candidateLower = candidate.lowercase()
                                if (candidateLower == "cliente" || candidateLower.startsWith("cliente:") || candidateLower.startsWith("entregar")) continue
                                if (isIgnoredStoreNameOrBadge(candidate) || isTimeOrSchedule(candidate)) continue
                                val cleanCandidate = candidate.replace(Regex("""\(\d+\s*pedidos?\)""", RegexOption.IGNORE_CASE), "").trim()
                                return cleanCandidate
                            }
                        }
                    }
                }
            }
        }

        return null
    }

    /**
     * Maps a screen to one state, checking in priority order: empty input, new offer, cancelled,
     * delivered, picked up, heading to the store, arrived at the store, and idle when nothing else
     * matched.
     */
    override fun detectScreenState(screenTexts: List<String>): ProviderScreenState {
        if (screenTexts.isEmpty()) return ProviderScreenState.IDLE

        // Offer detection runs first. isOfferScreen already rejects screens with active-delivery
        // or cancellation phrases, so an active ride is not reported as an offer.
        if (isOfferScreen(screenTexts)) {
            return ProviderScreenState.NEW_OFFER
        }

        val lines = screenTexts.flatMap { it.lines() }.map { it.trim() }.filter { it.isNotBlank() }
        val combined = lines.joinToString(" ").lowercase()

        // Verificar se a corrida foi CANCELADA (estado ramificado de prioridade máxima)
        val isCancelled = combined.contains("pedido cancelado") ||
                          combined.contains("corrida cancelada") ||
                          combined.contains("entrega cancelada") ||
                          combined.contains("chamado cancelado") ||
                          combined.contains("chamada cancelada") ||
                          combined.contains("pedido foi cancelado") ||
                          combined.contains("corrida foi cancelada") ||
                          combined.contains("entrega foi cancelada") ||
                          combined.contains("foi cancelado") ||
                          combined.contains("foi cancelada") ||
                          combined.contains("cancelado pelo cliente") ||
                          combined.contains("cancelado pelo restaurante") ||
                          combined.contains("cancelado pela loja") ||
                          combined.contains("cancelado pelo sistema") ||
                          combined.contains("cancelado pela plataforma") ||
                          combined.contains("cliente cancelou") ||
                          combined.contains("restaurante cancelou") ||
                          combined.contains("loja cancelou") ||
                          combined.contains("cancelamento de pedido") ||
                          combined.contains("cancelamento do pedido") ||
                          combined.contains("cancelamento da corrida") ||
                          combined.contains("cancelamento da entrega") ||
                          combined.contains("pedido desatribuído") ||
                          combined.contains("corrida desatribuída") ||
                          combined.contains("desatribuído") ||
                          combined.contains("desatribuida")

        // Cancellation is checked before delivery, so a summary screen that also says "pedido
        // cancelado" reports CANCELLED.
        if (isCancelled) {
            Log.w(TAG, "\uFE0F Tela identificada como PEDIDO CANCELADO na Keeta!")
            return ProviderScreenState.CANCELLED
        }

        // Tela pedindo o código de entrega ao cliente
        val hasCodeEntry = combined.contains("digite") || combined.contains("insira") || combined.contains("peça o código") || combined.contains("solicite o código") || combined.contains("código de entrega") || combined.contains("código de 4 dígitos") || Regex("\\bpin\\b").containsMatchIn(combined)

        // Verificar se a entrega foi CONCLUÍDA / FINALIZADA com segurança extrema
        val isDelivered = !hasCodeEntry && (
            combined.contains("entrega finalizada") ||
            combined.contains("entrega concluída") ||
            combined.contains("pedido entregue com sucesso") ||
            combined.contains("pedido entregue") ||
            combined.contains("pedido concluído") ||
            combined.contains("concluído com sucesso") ||
            combined.contains("corrida finalizada") ||
            combined.contains("você finalizou") ||
            combined.contains("você concluiu") ||
            combined.contains("resumo da entrega") ||
            combined.contains("ganhos da entrega") ||
            combined.contains("entrega realizada") ||
            combined.contains("obrigado pela entrega") ||
            combined.contains("parabéns pela entrega") ||
            combined.contains("entrega confirmada") ||
            (combined.contains("sucesso") && (combined.contains("entrega") || combined.contains("pedido")))
        )
        // Delivery phrases count only when no code-entry wording is present. For example, "entrega
        // confirmada" next to "digite o código" does not return DELIVERED and falls through to
        // PICKED_UP below.
        if (isDelivered) return ProviderScreenState.DELIVERED

        val deliveryKeywords = combined.contains("cheguei na entrega") ||
                               combined.contains("concluir entrega") ||
                               combined.contains("finalizar entrega") ||
                               combined.contains("entrega em mãos") ||
                               combined.contains("entregue até") ||
                               combined.contains("para finalizar a entrega") ||
                               combined.contains("peça o código de entrega") ||
                               combined.contains("peça o código") ||
                               combined.contains("código de entrega ao cliente") ||
                               combined.contains("código de entrega") ||
                               combined.contains("digite o código") ||
                               combined.contains("insira o código") ||
                               combined.contains("código de confirmação") ||
                               combined.contains("falar com o cliente") ||
                               combined.contains("a caminho do cliente") ||
                               combined.contains("saiu para entrega") ||
                               combined.contains("iniciar rota de entrega") ||
                               combined.contains("rota para o cliente") ||
                               combined.contains("navegar para o cliente") ||
                               combined.contains("navegar até o cliente") ||
                               combined.contains("indo ao cliente") ||
                               combined.contains("deslocamento para o cliente") ||
                               combined.contains("cheguei ao cliente") ||
                               combined.contains("deslize para entregar") ||
                               combined.contains("deslize para confirmar entrega") ||
                               combined.contains("entregar ao cliente") ||
                               combined.contains("entregar pedido") ||
                               (combined.contains("cliente") && combined.contains("rotas") && !combined.contains("restaurante"))

        // Any code-entry or customer-leg wording means the order has been collected, so these are
        // checked before every store-related state.
        if (hasCodeEntry || deliveryKeywords) return ProviderScreenState.PICKED_UP

        // Proteção contra mudança precoce: não mudar para PICKED_UP se o usuário AINDA NÃO chegou na loja
        if (isStillHeadingToStore(screenTexts) || 
            isHeadingToNextStore(screenTexts) || 
            combined.contains("cheguei ao restaurante") || 
            combined.contains("cheguei na loja") || 
            combined.contains("você chegou na loja") ||
            combined.contains("dirija-se ao restaurante") ||
            combined.contains("dirija-se à loja") ||
            combined.contains("a caminho do restaurante") ||
            combined.contains("a caminho da loja") ||
            combined.contains("deslocamento para o restaurante") ||
            combined.contains("navegar para a loja") ||
            combined.contains("navegar até a loja") ||
            combined.contains("confirmar chegada") ||
            (combined.contains("cheguei") && !combined.contains("entrega"))
        ) {
            // Reached only when no customer-leg wording matched. Any arrival or route-to-store
            // phrase, or "cheguei" without "entrega" anywhere on screen, counts as still going to
            // the restaurant.
            return ProviderScreenState.GOING_TO_RESTAURANT
        }

        // Verificar se está no passo de confirmar coleta ou já chegou na loja aguardando pedido
        if (hasPendingPickupAtStore(screenTexts) || combined.contains("chegada confirmada")) {
            // Pickup confirmation or waiting-at-store wording, or "chegada confirmada", means the
            // driver is at the restaurant.
            return ProviderScreenState.ARRIVED_AT_RESTAURANT
        }

        // No recognized state matched, including screens that only show the app's idle or search
        // lists.
        return ProviderScreenState.IDLE
    }
}
