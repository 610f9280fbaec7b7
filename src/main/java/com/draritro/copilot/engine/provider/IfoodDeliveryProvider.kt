/*
 * Turns the text fragments read from delivery-app screens into offer requests, screen states,
 * delivery codes, neighborhoods, customer addresses and store names. isOfferScreen and
 * detectScreenState classify a whole screen with keyword checks over the joined, lowercased text,
 * and detectScreenState calls isOfferScreen first. parseOffer walks the split, trimmed lines
 * twice: first for value, distances and ETA, then for pickup and delivery labels. It keeps its
 * last request in lastCachedOffer and returns that request again for a matching offer seen within
 * 30 seconds, while clearOfferCache drops it. isTimeOrSchedule is shared by parseOffer and
 * extractNeighborhoodFromTexts to skip clock and countdown texts.
 */
package com.draritro.copilot.engine.provider

import android.util.Log
import com.draritro.copilot.engine.geo.NeighborhoodService
import com.draritro.copilot.network.DeliveryAnalyzeRequest
import java.util.Locale
import java.util.regex.Pattern
import kotlin.math.abs

/**
 * Parser exclusivo para o aplicativo de entregas iFood.
 * Focado em interpretar a UI e capturar ganhos (R$), distâncias (km/m), tempos (minutos)
 * e paradas (Coleta / Entrega).
 */
class IfoodDeliveryProvider : IDeliveryProvider {

    override val providerName = "IFOOD"
    override val providerId = 2

    private val TAG = "IfoodProvider"

    // Padrões Regex para a interface do iFood
    private val currencyWithPrefixPattern = Pattern.compile("R\\$\\s*([0-9]{1,3}(?:[.,][0-9]{1,2})?)", Pattern.CASE_INSENSITIVE)
    /**
     * Matches a bare amount with up to three integer digits and exactly two decimals, such as
     * "12,50". The word boundaries reject longer numbers: "1234,50" gives no match.
     */
    private val currencyDecimalPattern = Pattern.compile("\\b([0-9]{1,3}[.,][0-9]{2})\\b")
    /**
     * The integer or decimal part may use a comma or a dot, such as "1,9 km" or "12 km".
     */
    private val distanceKmPattern = Pattern.compile("([0-9]+(?:[.,][0-9]+)?)\\s*km\\b", Pattern.CASE_INSENSITIVE)
    /**
     * Takes only 2 to 4 digits. The word boundary after "m" keeps "5 min" from being read as
     * meters.
     */
    private val distanceMeterPattern = Pattern.compile("([0-9]{2,4})\\s*m\\b", Pattern.CASE_INSENSITIVE)
    /**
     * Has no trailing boundary, so "10 minutos" also matches through its "min" prefix.
     */
    private val minutesPattern = Pattern.compile("([0-9]{1,3})\\s*(?:min|minutos)", Pattern.CASE_INSENSITIVE)

    // Cache em memória para a última oferta analisada (TTL de 30s)
    data class CachedOffer(val timestamp: Long, val request: DeliveryAnalyzeRequest)
    /**
     * Instance state shared by successive parseOffer calls. It holds the last built request and
     * the time it was built.
     */
    private var lastCachedOffer: CachedOffer? = null

    /**
     * Without this, a new offer with the same value and distance within 30 seconds would get the
     * previous request back.
     */
    override fun clearOfferCache() {
        lastCachedOffer = null
    }

    /**
     * Recognizes clock times ("14:05", "9:30:15"), hour forms ("18h", "14h30"), deadline and
     * countdown prefixes, "até 19:30 ..." and bare durations ("30 min", "15 seg").
     */
    override fun isTimeOrSchedule(text: String): Boolean {
        val clean = text.trim()
        val cleanLower = clean.lowercase()

        if (clean.matches(Regex("^\\d{1,2}:\\d{2}(?::\\d{2})?$"))) return true
        if (clean.matches(Regex("(?i)^\\d{1,2}\\s*h(?:[0-5]\\d)?s?$"))) return true
        if (cleanLower.startsWith("entregue até") || cleanLower.startsWith("entrega até") ||
            cleanLower.startsWith("chegue até") || cleanLower.startsWith("coleta até") ||
            cleanLower.startsWith("previsão:") || cleanLower.startsWith("tempo restante") ||
            cleanLower.startsWith("tempo para aceitar")) return true
        if (cleanLower.matches(Regex("(?i)^até\\s+\\d{1,2}:\\d{2}.*"))) return true
        // Durations must make up the whole text, so "30 min de viagem" is not treated as a time.
        if (clean.matches(Regex("(?i)^\\d{1,3}\\s*(?:min|minutos|s|seg)$"))) return true

        return false
    }

    override fun isOfferScreen(screenTexts: List<String>): Boolean {
        if (screenTexts.isEmpty()) return false
        // Keyword checks below work on the lowercased text of all fragments joined by spaces, so a
        // phrase split across two fragments can still match.
        val allText = screenTexts.joinToString(" ").lowercase()

        // 1. Ignorar telas fixas de coleta, entrega ou rota concluída do iFood
        if (allText.contains("cheguei na coleta") ||
            allText.contains("cheguei no restaurante") ||
            allText.contains("confirmar coleta") ||
            allText.contains("coletar pedido") ||
            allText.contains("a caminho da entrega") ||
            allText.contains("cheguei no cliente") ||
            allText.contains("confirmar entrega") ||
            allText.contains("rota concluída") ||
            allText.contains("rota finalizada") ||
            allText.contains("ganhos da rota")
        ) {
            // These phrases are checked before the offer terms. A screen holding any of them is
            // never an offer, even if it also shows a value and a distance.
            return false
        }

        // 2. Termos comuns de ofertas de rota no iFood
        val hasOfferTerm = allText.contains("aceitar") ||
                allText.contains("deslize para aceitar") ||
                allText.contains("toque para aceitar") ||
                allText.contains("nova rota") ||
                allText.contains("rota disponível") ||
                allText.contains("novo pedido") ||
                (allText.contains("rejeitar") && (allText.contains("r$") || allText.contains("km")))

        if (!hasOfferTerm) return false

        // 3. Verificar presença de preço ou distância
        val hasPrice = currencyWithPrefixPattern.matcher(allText).find() ||
                currencyDecimalPattern.matcher(allText).find() ||
                (allText.contains("r$") && screenTexts.any { it.trim().matches(Regex("^[0-9]+([.,][0-9]{1,2})?$")) })

        // A bare "km" substring anywhere is enough to count as a distance.
        val hasDist = distanceKmPattern.matcher(allText).find() ||
                allText.contains("km") ||
                allText.contains("distância")

        val isOffer = hasOfferTerm && (hasPrice || hasDist)

        if (isOffer) {
            Log.d(TAG, "Tela identificada como NOVA OFERTA iFood")
        }

        return isOffer
    }

    /**
     * Returns null when no earnings value is found, or when there is no distance and the value is
     * under 4.0. Otherwise it returns a fresh or cached request.
     */
    override fun parseOffer(screenTexts: List<String>): DeliveryAnalyzeRequest? {
        // Splits multi-line texts so each visual line is its own fragment. The loops below rely on
        // these indexes to look at the following line.
        val fragments = screenTexts.flatMap { it.lines() }.map { it.trim() }.filter { it.isNotBlank() }

        var deliveryValue = 0.0
        val kmList = mutableListOf<Double>()
        // Defaults to 25 when no minutes text is found. Otherwise the last matching line wins,
        // because each match overwrites it.
        var etaMinutes = 25
        // A screen that shows "R$" holds its value there, so its bare decimals are distances or ratings
        val hasPrefixedValue = fragments.any { it.contains("R$", ignoreCase = true) }

        fragments.forEachIndexed { index, line ->
            val trimmedLine = line.trim()

            // Capturar R$ com prefixo exato (valor do ganho do trecho)
            if (deliveryValue == 0.0) {
                val mPrefix = currencyWithPrefixPattern.matcher(trimmedLine)
                // The first prefixed amount of at least 3.0 is kept. "R$ 2,00" is skipped and
                // scanning goes on.
                if (mPrefix.find()) {
                    // A comma becomes a dot, so "12,50" parses as 12.5.
                    val v = (mPrefix.group(1)?.replace(",", ".") ?: "0").toDoubleOrNull() ?: 0.0
                    if (v >= 3.0) {
                        deliveryValue = v
                    }
                }
            }

            // Caso detectemos R$ separado numa linha e o valor na outra
            if (deliveryValue == 0.0 && (trimmedLine.equals("R$", ignoreCase = true) || trimmedLine.equals("R$:", ignoreCase = true))) {
                // Handles "R$" alone on its line: a following line "15,90" gives 15.9.
                if (index + 1 < fragments.size) {
                    val nextLine = fragments[index + 1].trim()
                    val v = nextLine.replace(",", ".").toDoubleOrNull() ?: 0.0
                    if (v >= 3.0) {
                        deliveryValue = v
                    }
                }
            }

            // Valor decimal sem prefixo R$, aceito apenas numa faixa plausível de ganho
            if (deliveryValue == 0.0 && !hasPrefixedValue) {
                // Only used when no fragment contains "R$". The value must lie between 4.0 and
                // 250.0, so "9,80" is taken and "3,50" is not.
                val mDecimal = currencyDecimalPattern.matcher(trimmedLine)
                if (mDecimal.find()) {
                    val v = (mDecimal.group(1)?.replace(",", ".") ?: "0").toDoubleOrNull() ?: 0.0
                    if (v >= 4.0 && v <= 250.0) {
                        deliveryValue = v
                    }
                }
            }

            // Capturar distâncias em KM
            val mKm = distanceKmPattern.matcher(trimmedLine)
            // Every km match on a line is collected, so "1,2 km • 3,4 km" adds both. Values
            // outside (0, 100) are dropped.
            while (mKm.find()) {
                val v = (mKm.group(1)?.replace(",", ".") ?: "0").toDoubleOrNull() ?: 0.0
                if (v > 0 && v < 100) {
                    kmList.add(v)
                }
            }

            // Distâncias soltas em KM (ex: ["1.9", "km"])
            if (trimmedLine.matches(Regex("^[0-9]+(?:[.,][0-9]+)?$"))) {
                // Pairs a bare number with a following "km" line. ["1.9", "km"] adds 1.9.
                if (index + 1 < fragments.size) {
                    val nextLine = fragments[index + 1].trim().lowercase()
                    if (nextLine == "km" || nextLine.startsWith("km")) {
                        val v = trimmedLine.replace(",", ".").toDoubleOrNull() ?: 0.0
                        if (v > 0 && v < 100) {
                            kmList.add(v)
                        }
                    }
                }
            }

            // Capturar distâncias em Metros
            val mMeters = distanceMeterPattern.matcher(trimmedLine)
            // Meters become kilometers, so "800 m" adds 0.8.
            while (mMeters.find()) {
                val meters = (mMeters.group(1) ?: "0").toDoubleOrNull() ?: 0.0
                val kmVal = meters / 1000.0
                if (kmVal > 0) {
                    kmList.add(kmVal)
                }
            }

            // ETA em minutos
            val mMin = minutesPattern.matcher(trimmedLine)
            if (mMin.find()) {
                val min = (mMin.group(1) ?: "25").toIntOrNull() ?: 25
                etaMinutes = min
            }
        }

        // Calcular distâncias
        val pickupDistance: Double
        val deliveryDistance: Double
        val totalDistance: Double

        if (kmList.isNotEmpty()) {
            // A single distance is taken as the total and split 25/75, each part at least 0.5. For
            // example, 4.0 gives pickup 1.0 and delivery 3.0.
            if (kmList.size == 1) {
                totalDistance = kmList[0]
                pickupDistance = (0.25 * totalDistance).coerceAtLeast(0.5)
                deliveryDistance = (totalDistance * 0.75).coerceAtLeast(0.5)
            } else {
                // With two or more distances, the first two in screen order are pickup and
                // delivery and any later ones are ignored.
                pickupDistance = kmList[0]
                deliveryDistance = kmList[1]
                totalDistance = pickupDistance + deliveryDistance
            }
        } else if (deliveryValue >= 4.0) {
            // Sem distância na tela: estimar a partir do valor
            val estimatedTotal = (deliveryValue / 2.3).coerceIn(2.0, 15.0)
            // Estimates the total from the value, clamped to 2 to 15 km and rounded to one
            // decimal. For example, R$ 11.50 gives 5.0 km, split into pickup 1.5 and delivery 3.5.
            totalDistance = String.format(Locale.US, "%.1f", estimatedTotal).toDouble()
            pickupDistance = totalDistance * 0.3
            deliveryDistance = totalDistance * 0.7
        } else {
            return null
        }

        // Reached when a distance was found but no value was.
        if (deliveryValue <= 0.0) {
            return null
        }

        // Checar cache
        val currentTime = System.currentTimeMillis()
        val lastOffer = lastCachedOffer
        // Within 30 seconds, a value within 0.05 and a total within 0.6 km return the earlier
        // request, with its addresses and ETA. The timestamp is not refreshed on such a hit, so it
        // expires 30 seconds after it was first built.
        if (lastOffer != null && currentTime - lastOffer.timestamp < 30_000L) {
            val sameValue = abs(lastOffer.request.deliveryValue - deliveryValue) < 0.05
            // A null cached total counts as 0.
            val sameDist = abs((lastOffer.request.totalDistance ?: 0.0) - totalDistance) < 0.6
            if (sameValue && sameDist) {
                return lastOffer.request
            }
        }

        // Extrair endereços/bairros para exibição a partir das paradas de Coleta/Entrega
        val genericWords = listOf(
            "ifood", "entregador", "driver", "minutos", "min", "km", "r$", "aceitar", "rejeitar", "detalhes",
            "deslize", "ganhos", "rota", "nova", "novo", "pedido", "entregas", "coleta", "tempo", "restante",
            "segundos", "distância", "total", "retirada", "entrega", "destino", "valor da rota", "tarifa"
        )

        val pickupFragments = mutableListOf<String>()
        val deliveryFragments = mutableListOf<String>()
        // 0 before any stop label, 1 after a pickup label, 2 after a delivery label. It decides
        // which free-standing lines count toward which stop.
        var currentStopType = 0

        fragments.forEachIndexed { index, line ->
            val lineTrim = line.trim()
            val lineLower = lineTrim.lowercase()

            val isPickupLabel = lineLower == "coleta" || lineLower.startsWith("coleta ") ||
                    lineLower.contains("ponto de coleta") || lineLower.contains("retirar em") ||
                    lineLower == "loja" || lineLower.startsWith("loja:")

            val isDeliveryLabel = lineLower == "entrega" || lineLower.startsWith("entrega ") ||
                    lineLower.contains("ponto de entrega") || lineLower.contains("entregar em") ||
                    lineLower == "destino" || lineLower.startsWith("destino:")

            if (isPickupLabel) {
                currentStopType = 1
                // "Coleta: Pizzaria X" adds "Pizzaria X". genericWords is compared against the
                // whole lowercased text, so only exact generic words are rejected.
                if (lineTrim.contains(":")) {
                    val postColon = lineTrim.substringAfter(":").trim()
                    if (postColon.length >= 3) {
                        val pLower = postColon.lowercase()
                        if (pLower !in genericWords) {
                            pickupFragments.add(postColon)
                        }
                    }
                }
                // The next line is added as well, unless it mentions R$ or km. Since the first
                // pickup fragment is used, the text after the colon wins over it.
                if (index + 1 < fragments.size) {
                    val nextTxt = fragments[index + 1].trim()
                    if (nextTxt.length >= 3) {
                        val pLower = nextTxt.lowercase()
                        if (pLower !in genericWords && !nextTxt.contains("R$") && !nextTxt.contains("km", ignoreCase = true)) {
                            pickupFragments.add(nextTxt)
                        }
                    }
                }
            } else if (isDeliveryLabel) {
                currentStopType = 2
                if (lineTrim.contains(":")) {
                    val postColon = lineTrim.substringAfter(":").trim()
                    // Also rejects times, so "Entrega: 20:15" adds nothing.
                    if (postColon.length >= 3 && !isTimeOrSchedule(postColon)) {
                        val pLower = postColon.lowercase()
                        if (pLower !in genericWords) {
                            deliveryFragments.add(postColon)
                        }
                    }
                }
                // Looks at up to three following lines, skipping times, and keeps the first that
                // is at least 3 chars long, not generic and free of R$ and km.
                for (offset in 1..3) {
                    if (index + offset < fragments.size) {
                        val nextTxt = fragments[index + offset].trim()
                        if (isTimeOrSchedule(nextTxt)) continue
                        val pLower = nextTxt.lowercase()
                        if (pLower !in genericWords && !nextTxt.contains("R$") && !nextTxt.contains("km", ignoreCase = true)) {
                            if (nextTxt.length >= 3) {
                                deliveryFragments.add(nextTxt)
                                break
                            }
                        }
                    }
                }
            } else if ((lineTrim.startsWith("Restaurante", ignoreCase = true) ||
                        lineTrim.startsWith("Mc", ignoreCase = true) ||
                        lineTrim.startsWith("Burger", ignoreCase = true) ||
                        lineTrim.startsWith("Pizzaria", ignoreCase = true)) && currentStopType != 2) {
                // Lines starting with these name prefixes are taken as pickup names, but not once
                // a delivery label has been seen.
                pickupFragments.add(lineTrim)
            } else if ((currentStopType == 2 || (currentStopType == 0 && pickupFragments.isNotEmpty())) &&
                (NeighborhoodService.isKnownNeighborhood(lineTrim) || NeighborhoodService.isKnownCity(lineTrim))) {
                // A known neighborhood or city is taken as a delivery fragment inside a delivery
                // section. Before any label, it counts once a pickup fragment exists.
                deliveryFragments.add(lineTrim)
            }
        }

        // Pickup uses the earliest fragment and delivery the latest, with fixed fallback texts
        // when none were found.
        val pickupAddress = if (pickupFragments.isNotEmpty()) pickupFragments.first() else "Restaurante iFood"
        val deliveryAddress = if (deliveryFragments.isNotEmpty()) deliveryFragments.last() else "Região de Entrega"

        Log.i(TAG, "Oferta iFood: R$ $deliveryValue | $totalDistance km | $pickupAddress -> $deliveryAddress")

        val req = DeliveryAnalyzeRequest(
            deliveryValue = deliveryValue,
            pickupDistance = pickupDistance,
            deliveryDistance = deliveryDistance,
            totalDistance = totalDistance,
            estimatedMinutes = etaMinutes,
            restaurant = pickupAddress,
            destination = deliveryAddress,
            provider = providerId
        )

        // Stored with a new timestamp, so the next parseOffer within 30 seconds can reuse it.
        lastCachedOffer = CachedOffer(System.currentTimeMillis(), req)
        return req
    }

    override fun extractDeliveryCodes(screenTexts: List<String>): List<String> {
        val lines = screenTexts.flatMap { it.lines() }.map { it.trim() }.filter { it.isNotBlank() }
        val codes = mutableListOf<String>()
        // Example: "#A1B2" gives "A1B2" and "Código: 1234" gives "1234", while the word after
        // "Pedido pronto" holds no digit and is no code. Codes are kept once each, in order of
        // appearance.
        val patterns = listOf(
            Regex("#([0-9A-Za-z]{3,8})"),
            Regex("(?i)(?:c[oó]digo|pedido|coleta)[:.]?\\s*#?((?=[A-Za-z]*[0-9])[0-9A-Za-z]{3,8})")
        )

        for (line in lines) {
            for (pattern in patterns) {
                val matches = pattern.findAll(line)
                for (match in matches) {
                    val code = match.groupValues[1].trim()
                    // Duplicates are compared case-sensitively, so "a1b2" and "A1B2" are both
                    // kept.
                    if (code.isNotEmpty() && !codes.contains(code)) {
                        codes.add(code)
                    }
                }
            }
        }
        return codes
    }

    override fun extractNeighborhoodFromTexts(screenTexts: List<String>): String? {
        val lines = screenTexts.flatMap { it.lines() }.map { it.trim() }.filter { it.isNotBlank() }
        // Ordenar bairros conhecidos do mais longo para o mais curto para que nomes mais longos tenham prioridade
        val sortedNeighborhoods = NeighborhoodService.KNOWN_NEIGHBORHOODS.sortedByDescending { it.length }
        for (line in lines) {
            // Skips time and deadline texts, so a line like "Entregue até 20:10" is never
            // searched.
            if (isTimeOrSchedule(line)) continue
            for (neighborhood in sortedNeighborhoods) {
                // Escaping makes names with regex characters match literally. Word boundaries stop
                // a name from matching inside a longer word. The regex is rebuilt for each line
                // and name pair.
                val pattern = Regex("\\b" + Regex.escape(neighborhood) + "\\b", RegexOption.IGNORE_CASE)
                if (pattern.containsMatchIn(line)) {
                    // Lines are searched in screen order, so the first line with any known name
                    // decides the result.
                    return neighborhood
                }
            }
        }
        return null
    }

    override fun extractCustomerAddress(screenTexts: List<String>, excludeStreet: String?): CustomerAddress? {
        val fragments = screenTexts.flatMap { it.lines() }.map { it.trim() }.filter { it.isNotBlank() }
        val addressKeywords = listOf("rua", "r.", "av.", "avenida", "alameda", "al.", "travessa", "praça")

        for (line in fragments) {
            val txtLower = line.trim().lowercase()
            var found = false
            for (key in addressKeywords) {
                // A keyword counts at the start of the line or surrounded by spaces.
                if (txtLower.startsWith(key) || txtLower.contains(" $key ")) {
                    found = true
                    break
                }
            }

            if (found) {
                // Takes a keyword, a street name without commas or digits, an optional "nº", a
                // number of 1 to 6 digits with an optional letter, and an optional reference. For
                // example, "Rua das Flores, 120 - apto 3" gives number "120" and reference "apto
                // 3".
                val streetPattern = Regex("(?i)(?:rua|r\\.|av\\.|avenida|alameda|al\\.|travessa|praça)\\s+([^,0-9]+)[,\\s]+(?:n[ºo°]?\\s*)?([0-9]{1,6}[A-Za-z]?)(?:\\s*[-–,]?\\s*(.*))?")
                val m = streetPattern.find(line)
                if (m != null) {
                    // The street is cut from the raw line before the first comma and the number,
                    // so it keeps its keyword: "Rua das Flores".
                    val street = line.substringBefore(",").substringBefore(m.groupValues[2]).trim()
                    val number = m.groupValues[2].trim()
                    // Group 3 is empty when no reference follows, and getOrNull guards the lookup.
                    val reference = m.groupValues.getOrNull(3)?.trim() ?: ""
                    val fullAddress = if (reference.isNotBlank()) "$street, $number - $reference" else "$street, $number"

                    // The first line that fits the pattern wins. Lines with a keyword that fail
                    // the pattern are skipped.
                    return CustomerAddress(
                        street = if (street.isNotBlank()) street else line,
                        number = number,
                        complement = reference,
                        fullDisplay = fullAddress
                    )
                }
            }
        }
        return null
    }

    override fun extractStoreName(screenTexts: List<String>): String? {
        val fragments = screenTexts.flatMap { it.lines() }.map { it.trim() }.filter { it.isNotBlank() }
        val keywords = listOf("restaurante", "loja", "coleta em", "retirar em")
        for (line in fragments) {
            val lineLower = line.lowercase().trim()
            for (key in keywords) {
                // The keyword must be followed by a colon or a space. Without a colon, a pickup-at
                // phrase is cut off ("Coleta em Sabor" gives "Sabor"), while "Restaurante Sabor" is
                // returned as is.
                if (lineLower.startsWith("$key:") || lineLower.startsWith("$key ")) {
                    // With a colon, the text after it is used. Without one, substringAfter returns
                    // the whole line, which is why "Restaurante Sabor" comes back unchanged.
                    val postColon = (if (!line.contains(":") && key.endsWith(" em")) line.substring(key.length) else line.substringAfter(":")).trim()
                    // Results under 3 chars are dropped, and the search goes on with the next
                    // keyword and line.
                    if (postColon.length >= 3) {
                        return postColon
                    }
                }
            }
        }
        return null
    }

    override fun detectScreenState(screenTexts: List<String>): ProviderScreenState {
        if (screenTexts.isEmpty()) return ProviderScreenState.IDLE

        // Offers are checked first. isOfferScreen rejects in-route phrases, so those screens fall
        // through to the checks below.
        if (isOfferScreen(screenTexts)) return ProviderScreenState.NEW_OFFER

        val lines = screenTexts.flatMap { it.lines() }.map { it.trim() }.filter { it.isNotBlank() }
        val allText = lines.joinToString(" ").lowercase()

        // Rota cancelada ou desalocada no iFood
        if (allText.contains("rota cancelada") || allText.contains("pedido cancelado") ||
            allText.contains("desalocado") || allText.contains("cancelado pelo cliente")
        ) {
            // Cancellation phrases win over every later state, even if delivery or pickup text is
            // also present.
            return ProviderScreenState.CANCELLED
        }

        // Tela de código de entrega: ainda em rota, não conta como finalizada
        val hasDeliveryCodeText = allText.contains("digite o código") ||
                allText.contains("insira o código") ||
                allText.contains("código de entrega")

        // Entrega finalizada
        if (!hasDeliveryCodeText && (allText.contains("rota concluída") || allText.contains("entrega finalizada") ||
            allText.contains("pedido entregue") || allText.contains("você finalizou"))
        ) {
            // "Rota concluída" counts as delivered only when no delivery-code prompt is on screen.
            return ProviderScreenState.DELIVERED
        }

        // Em Rota / A caminho da entrega
        if (hasDeliveryCodeText || allText.contains("a caminho da entrega") || allText.contains("rota de entrega") ||
            allText.contains("cheguei no cliente") || allText.contains("confirmar entrega") ||
            allText.contains("entregar pedido")
        ) {
            // Code-entry screens are counted as picked up, and this check runs before the
            // pickup-leg checks.
            return ProviderScreenState.PICKED_UP
        }

        // A caminho da coleta
        if (allText.contains("a caminho da coleta") || allText.contains("dirija-se ao restaurante") ||
            allText.contains("cheguei na loja") || allText.contains("chegando na coleta")
        ) {
            // "Cheguei na loja" maps here, before arrival, while "confirmar coleta" is only caught
            // by the next check.
            return ProviderScreenState.GOING_TO_RESTAURANT
        }

        // Chegou na coleta
        if (allText.contains("aguardando pedido") || allText.contains("aguarde o preparo") ||
            allText.contains("confirmar coleta") || allText.contains("coletar pedido") ||
            allText.contains("código de coleta") || allText.contains("pedido pronto")
        ) {
            return ProviderScreenState.ARRIVED_AT_RESTAURANT
        }

        // Screens matching no phrase, and empty inputs above, are IDLE.
        return ProviderScreenState.IDLE
    }
}
