/*
 * Turns the text lines read from a 99Food courier screen into delivery data. isOfferScreen decides
 * whether a screen is a new offer by looking for accept wording plus a price or distance cue.
 * detectScreenState calls isOfferScreen first and then checks keywords in a fixed order.
 * parseOffer pulls price, distances, minutes, restaurant and destination into a
 * DeliveryAnalyzeRequest, keeps the result in lastCachedOffer, and hands that same object back for
 * a matching offer within 30 seconds; clearOfferCache drops it. The other extract methods each
 * split the texts into trimmed, non-blank lines and scan them on their own.
 */
package com.draritro.copilot.engine.provider

import android.util.Log
import com.draritro.copilot.engine.geo.NeighborhoodService
import com.draritro.copilot.network.DeliveryAnalyzeRequest
import java.util.Locale
import java.util.regex.Pattern

/**
 * Parser para o 99Food (regexes flexíveis, ignorar ruídos).
 * Reconhece ofertas com distãncia/preço e ignora cards de "Agenda" (horário) e textos de UI.
 */
class Didi99DeliveryProvider : IDeliveryProvider {
    override val providerName: String = "99FOOD"
    override val providerId: Int = 3

    /**
     * timestamp is wall-clock milliseconds, compared against System.currentTimeMillis() in
     * parseOffer.
     */
    data class CachedOffer(val timestamp: Long, val request: DeliveryAnalyzeRequest)
    /**
     * Shared across calls: parseOffer reads and replaces it, and clearOfferCache sets it back to
     * null.
     */
    private var lastCachedOffer: CachedOffer? = null

    private val TAG = "99FoodProvider"
    /**
     * Captures one to three integer digits with an optional one- or two-digit decimal after "R$",
     * so "R$ 9,50" yields "9,50".
     */
    private val currencyWithPrefixPattern = Pattern.compile("R\\$\\s*([0-9]{1,3}(?:[.,][0-9]{1,2})?)", Pattern.CASE_INSENSITIVE)
    /**
     * A bare amount must have exactly two decimals, e.g. "12,90"; "12,9" or "12" do not match.
     */
    private val currencyDecimalPattern = Pattern.compile("\\b([0-9]{1,3}[.,][0-9]{2})\\b")
    private val distanceKmPattern = Pattern.compile("([0-9]+(?:[.,][0-9]+)?)\\s*km\\b", Pattern.CASE_INSENSITIVE)
    /**
     * Only two to four digits count, so "850 m" gives 0.85 km in parseOffer while "5 m" is not
     * read.
     */
    private val distanceMeterPattern = Pattern.compile("([0-9]{2,4})\\s*m\\b", Pattern.CASE_INSENSITIVE)
    /**
     * Only the first match on a line is read.
     */
    private val minutesPattern = Pattern.compile("([0-9]{1,3})\\s*(?:min|minutos)", Pattern.CASE_INSENSITIVE)

    /**
     * Returns true for whole-line clock times ("14:30"), hour forms ("14h", "14h30", "2hs"),
     * deadline phrases, "até 14:30..." and bare durations ("15 min", "30 s"); parseOffer and
     * extractNeighborhoodFromTexts use it to skip such lines.
     */
    override fun isTimeOrSchedule(text: String): Boolean {
        val input = text.trim()
        val lower = input.lowercase()
        if (input.matches(Regex("^\\d{1,2}:\\d{2}(?::\\d{2})?$"))) return true
        if (input.matches(Regex("(?i)^\\d{1,2}\\s*h(?:[0-5]\\d)?s?$"))) return true
        if (lower.startsWith("entregue até") || lower.startsWith("entrega até") || lower.startsWith("chegue até") || lower.startsWith("previsão:") || lower.startsWith("tempo restante")) return true
        if (lower.matches(Regex("(?i)^até\\s+\\d{1,2}:\\d{2}.*"))) return true
        // The whole trimmed line must be the duration, so "25 min de viagem" returns false here.
        if (input.matches(Regex("(?i)^\\d{1,3}\\s*(?:min|minutos|s|seg)$"))) return true
        return false
    }

    override fun isOfferScreen(screenTexts: List<String>): Boolean {
        if (screenTexts.isEmpty()) return false
        val joined = screenTexts.joinToString(" ").lowercase()

        // Decisor: telas de pedido aceito não devem ser lidas como oferta.
        val finishedKeywords = listOf(
            "cheguei ao restaurante", "cheguei no local", "confirmar retirada", "retirar pedido",
            "a caminho do destino", "cheguei ao destino", "corrida finalizada", "entrega concluída"
        )
        // Checked before any offer cue, so a finished-step phrase vetoes the screen even if prices
        // and "aceitar" are also visible.
        if (finishedKeywords.any { joined.contains(it) }) return false

        // "recusar" alone is not enough; it counts only when "r$" or "km" also appears somewhere
        // in the joined text.
        val hasAcceptKeyword = listOf(
            "aceitar", "toque para aceitar", "deslize para aceitar", "aceitar chamada", "nova entrega", "nova chamada"
        ).any { joined.contains(it) } || (joined.contains("recusar") && (joined.contains("r$") || joined.contains("km")))

        if (!hasAcceptKeyword) return false

        // The last case covers a price split across lines: "r$" somewhere plus a line that is just
        // a number such as "9,50".
        val hasCurrency =
            currencyWithPrefixPattern.matcher(joined).find() ||
                currencyDecimalPattern.matcher(joined).find() ||
                (joined.contains("r$") && screenTexts.any { it.trim().matches(Regex("^[0-9]+([.,][0-9]{1,2})?$")) })

        // Any "km" or "distância" substring is enough, so a distance cue needs no number.
        val hasDistance = distanceKmPattern.matcher(joined).find() || joined.contains("km") || joined.contains("distância")

        // Once accept wording is present, either cue alone makes the screen an offer.
        val isOffer = hasCurrency || hasDistance

        if (isOffer) {
            Log.d(TAG, "Tela identificada como NOVA OFERTA 99Food")
        }
        return isOffer
    }

    /**
     * Returns null when no price is found, or when no distance is found and the price is below
     * 4.0. The price comes from the first line that yields one through steps 1–3; distances are
     * gathered from every line in order; minutes keep the last line's match.
     */
    override fun parseOffer(screenTexts: List<String>): DeliveryAnalyzeRequest? {
        val cleanLines = screenTexts
            .flatMap { it.lines() }
            .map { it.trim() }
            .filter { it.isNotBlank() }

        var price = 0.0
        val distances = mutableListOf<Double>()
        // Stays 25 when no line mentions minutes; a later matching line overwrites an earlier one.
        var minutes = 25
        // A screen that shows "R$" holds its price there, so its bare decimals are distances or the like
        val hasPrefixedPrice = cleanLines.any { it.contains("R$", ignoreCase = true) }

        for (i in cleanLines.indices) {
            val line = cleanLines[i]

            // 1. Preço: "R$ 9,50"
            if (price == 0.0) {
                val matcher = currencyWithPrefixPattern.matcher(line)
                if (matcher.find()) {
                    val parsed = matcher.group(1)?.replace(",", ".")?.toDoubleOrNull() ?: 0.0
                    // Amounts under 3.0 are skipped and later lines keep being tried.
                    if (parsed >= 3.0) price = parsed
                }
            }

            // 2. "R$" e valor na próxima linha
            if (price == 0.0 && (line.equals("R$", ignoreCase = true) || line.equals("R$:", ignoreCase = true))) {
                if (i + 1 < cleanLines.size) {
                    val nextLine = cleanLines[i + 1].trim()
                    val parsed = nextLine.replace(",", ".").toDoubleOrNull() ?: 0.0
                    if (parsed >= 3.0) price = parsed
                }
            }

            // 3. Valor solto
            if (price == 0.0 && !hasPrefixedPrice) {
                val matcher = currencyDecimalPattern.matcher(line)
                if (matcher.find()) {
                    val parsed = matcher.group(1)?.replace(",", ".")?.toDoubleOrNull() ?: 0.0
                    if (parsed >= 4.0 && parsed <= 250.0) price = parsed
                }
            }

            // 4. Distãncia em km
            val distMatcher = distanceKmPattern.matcher(line)
            // Every km match on the line is added, keeping only values above 0 and below 100.
            while (distMatcher.find()) {
                val parsed = distMatcher.group(1)?.replace(",", ".")?.toDoubleOrNull() ?: 0.0
                if (parsed > 0.0 && parsed < 100.0) distances.add(parsed)
            }

            // 4b. Valor seguido por "km" na próxima linha
            if (line.matches(Regex("^[0-9]+(?:[.,][0-9]+)?$"))) {
                if (i + 1 < cleanLines.size) {
                    val nextLine = cleanLines[i + 1].trim()
                    if (nextLine.lowercase().startsWith("km")) {
                        val parsed = line.replace(",", ".").toDoubleOrNull() ?: 0.0
                        if (parsed > 0.0 && parsed < 100.0) distances.add(parsed)
                    }
                }
            }

            // 4c. Distãncia em metros
            val meterMatcher = distanceMeterPattern.matcher(line)
            // Meters are converted to km, so "850 m" adds 0.85.
            while (meterMatcher.find()) {
                val meters = meterMatcher.group(1)?.toDoubleOrNull() ?: 0.0
                val km = meters / 1000.0
                if (km > 0.0) distances.add(km)
            }

            // 5. Tempo
            val timeMatcher = minutesPattern.matcher(line)
            if (timeMatcher.find()) {
                minutes = timeMatcher.group(1)?.toIntOrNull() ?: 25
            }
        }

        var pickupDist = 0.0
        var deliveryDist = 0.0
        var totalDist = 0.0

        // With one distance it is the total, split 25/75 with a 0.5 floor: 4.0 gives pickup 1.0
        // and delivery 3.0, while 1.2 gives pickup 0.5 (not 0.3) and delivery 0.9. With two or
        // more, the first two are pickup and delivery and any others are ignored.
        if (distances.isNotEmpty()) {
            if (distances.size == 1) {
                totalDist = distances[0]
                pickupDist = (totalDist * 0.25).coerceAtLeast(0.5)
                deliveryDist = (totalDist * 0.75).coerceAtLeast(0.5)
            } else {
                pickupDist = distances[0]
                deliveryDist = distances[1]
                totalDist = pickupDist + deliveryDist
            }
        } else if (price >= 4.0) {
            val estimatedKm = (price / 2.4).coerceIn(2.0, 15.0)
            totalDist = String.format(Locale.US, "%.1f", estimatedKm).toDouble()
            pickupDist = totalDist * 0.3
            deliveryDist = totalDist * 0.7
        } else {
            return null
        }

        // Reached when distances were found but no price was.
        if (price <= 0.0) return null

        // Check cache for duplicate offer
        val currentTime = System.currentTimeMillis()
        // A repeat within 30,000 ms, with price within 0.05 and total distance within 0.6 km,
        // returns the cached object itself and skips name extraction. The early return leaves the
        // cached timestamp unchanged, so after 30 s from the first parse a new request is built.
        if (lastCachedOffer != null && currentTime - lastCachedOffer!!.timestamp < 30000) {
            val isSamePrice = Math.abs(lastCachedOffer!!.request.deliveryValue - price) < 0.05
            val isSameDistance = Math.abs((lastCachedOffer!!.request.totalDistance ?: 0.0) - totalDist) < 0.6
            if (isSamePrice && isSameDistance) {
                return lastCachedOffer!!.request
            }
        }

        // Extrair nomes de restaurante e endereço (99Food - seleção robusta de linhas)
        var pickupName: String? = null
        var deliveryName: String? = null

        // Remembers the last marker seen, so later plain lines can be sorted as restaurant or
        // address.
        var section = 0 // 0: nenhum, 1: após "Retirada", 2: após "Entrega"

        val restaurantCandidates = mutableListOf<String>()
        val addressCandidates = mutableListOf<String>()
        // Matched by list membership, so these reject only lines that equal an entry after
        // lowercasing, not lines that merely start with one.
        val excludedPrefixes = listOf(
            "99", "99food", "99 food", "entregador", "driver", "minutos", "min", "km", "r$",
            "aceitar", "recusar", "detalhes", "ganho estimado", "corrida", "nova", "novo",
            "pedido", "tempo", "restante", "segundos", "distância", "total", "retirada", "entrega", "destino"
        )

        for (i in cleanLines.indices) {
            val line = cleanLines[i]
            val lower = line.lowercase()

            // Pickup is tested first, so a line matching both marker kinds counts as pickup.
            val isPickupMarker = lower == "retirada" || lower.startsWith("retirada ") || lower.contains("local de retirada") || lower == "loja" || lower.startsWith("loja:")
            val isDeliveryMarker = lower == "entrega" || lower.startsWith("entrega ") || lower.contains("local de entrega") || lower.contains("destino")

            if (isPickupMarker) {
                section = 1
                if (line.contains(":")) {
                    val value = line.substringAfter(":").trim()
                    if (value.length >= 3 && !excludedPrefixes.contains(value.lowercase())) {
                        restaurantCandidates.add(value)
                    }
                }
                if (i + 1 < cleanLines.size) {
                    val nextLine = cleanLines[i + 1].trim()
                    // Takes the line right after a pickup marker unless it is an excluded word or
                    // contains "R$" or "km".
                    if (nextLine.length >= 3 && !excludedPrefixes.contains(nextLine.lowercase()) && !nextLine.contains("R$") && !nextLine.contains("km", ignoreCase = true)) {
                        restaurantCandidates.add(nextLine)
                    }
                }
            } else if (isDeliveryMarker) {
                section = 2
                if (line.contains(":")) {
                    val value = line.substringAfter(":").trim()
                    if (value.length >= 3 && !isTimeOrSchedule(value) && !excludedPrefixes.contains(value.lowercase())) {
                        addressCandidates.add(value)
                    }
                }
                // Capturar as próximas 1 a 3 linhas relevantes que ainda não sejam cabeçalhos ou menus
                for (j in 1..3) {
                    if (i + j < cleanLines.size) {
                        val nextLine = cleanLines[i + j].trim()
                        if (isTimeOrSchedule(nextLine)) {
                            continue
                        }
                        if (nextLine.lowercase() in excludedPrefixes) {
                            continue
                        }
                        if (!nextLine.contains("R$") && !nextLine.contains("km", ignoreCase = true) && nextLine.length >= 3) {
                            addressCandidates.add(nextLine)
                            break
                        }
                    }
                }
            } else {
                // Unmarked lines starting with Restaurante, Mc or Burger become restaurant
                // candidates unless they come after a delivery marker. Known neighborhoods or
                // cities count as addresses after a delivery marker, or before any marker once a
                // restaurant candidate exists.
                if (section != 2 && (line.startsWith("Restaurante", ignoreCase = true) || line.startsWith("Mc", ignoreCase = true) || line.startsWith("Burger", ignoreCase = true))) {
                    restaurantCandidates.add(line)
                } else if ((section == 2 || (section == 0 && restaurantCandidates.isNotEmpty())) &&
                    (NeighborhoodService.isKnownNeighborhood(line) || NeighborhoodService.isKnownCity(line))) {
                    // Bairro ou cidade conhecidos valem como endereço de entrega
                    addressCandidates.add(line)
                }
            }
        }

        // Priorizar candidato ao nome do restaurante e endereço de entrega
        pickupName = restaurantCandidates.firstOrNull() ?: "Restaurante 99Food"
        // The restaurant keeps the earliest candidate but the destination takes the last, so a
        // neighborhood line found after the address text wins; fixed placeholders fill in for
        // empty lists.
        deliveryName = addressCandidates.lastOrNull() ?: "Região de Entrega"

        Log.i(TAG, "Oferta 99Food: R$ $price | $totalDist km | $pickupName -> $deliveryName")

        val request = DeliveryAnalyzeRequest(
            deliveryValue = price,
            pickupDistance = pickupDist,
            deliveryDistance = deliveryDist,
            totalDistance = totalDist,
            estimatedMinutes = minutes,
            restaurant = pickupName,
            destination = deliveryName,
            provider = providerId
        )

        // This fresh timestamp starts the 30-second window for the duplicate check above.
        lastCachedOffer = CachedOffer(System.currentTimeMillis(), request)
        return request
    }

    /**
     * Collects codes in first-seen order without duplicates, trying both patterns on every line:
     * "#A1B2" gives "A1B2" and "Código: 4821" gives "4821".
     */
    override fun extractDeliveryCodes(screenTexts: List<String>): List<String> {
        val cleanLines = screenTexts.flatMap { it.lines() }.map { it.trim() }.filter { it.isNotBlank() }
        val found = mutableListOf<String>()
        val patterns = listOf(
            Regex("#([0-9A-Za-z]{3,8})"),
            // A code holds a digit, so "Pedido pronto" gives no code
            Regex("(?i)(?:c[oó]digo|pedido|retirada)[:.]?\\s*#?((?=[A-Za-z]*[0-9])[0-9A-Za-z]{3,8})")
        )

        for (line in cleanLines) {
            for (pat in patterns) {
                val matchResults = pat.findAll(line)
                for (match in matchResults) {
                    val code = match.groupValues[1].trim()
                    if (code.isNotEmpty() && !found.contains(code)) {
                        found.add(code)
                    }
                }
            }
        }
        return found
    }

    override fun extractNeighborhoodFromTexts(screenTexts: List<String>): String? {
        val cleanLines = screenTexts.flatMap { it.lines() }.map { it.trim() }.filter { it.isNotBlank() }
        // Longest names are tried first, so a longer name that contains a shorter one wins. The
        // list's own spelling is returned, not the screen's.
        val sortedBairros = NeighborhoodService.KNOWN_NEIGHBORHOODS.sortedByDescending { it.length }

        for (line in cleanLines) {
            if (isTimeOrSchedule(line)) continue
            for (b in sortedBairros) {
                // Word boundaries stop a name from matching inside a longer word; the first line
                // with any match decides the result.
                val pat = Regex("\\b" + Regex.escape(b) + "\\b", RegexOption.IGNORE_CASE)
                if (pat.containsMatchIn(line)) {
                    return b
                }
            }
        }
        return null
    }

    override fun clearOfferCache() {
        this.lastCachedOffer = null
    }

    /**
     * Uses the first line that starts with or contains a street prefix and fits the pattern, e.g.
     * "Rua das Flores, 120 - Apto 3" gives street "Rua das Flores", number "120", complement "Apto
     * 3".
     */
    override fun extractCustomerAddress(screenTexts: List<String>, excludeStreet: String?): CustomerAddress? {
        val lines = screenTexts.flatMap { it.lines() }.map { it.trim() }.filter { it.isNotBlank() }
        val streetPrefixes = listOf("rua", "r.", "av.", "avenida", "alameda", "al.", "travessa", "praça")

        for (i in lines.indices) {
            val line = lines[i]
            val lower = line.lowercase()

            for (prefix in streetPrefixes) {
                // A prefix in mid-line must have spaces on both sides.
                if (lower.startsWith(prefix) || lower.contains(" $prefix ")) {
                    val streetPattern = Regex("(?i)(?:rua|r\\.|av\\.|avenida|alameda|al\\.|travessa|praça)\\s+([^,0-9]+)[,\\s]+(?:n[ºo°]?\\s*)?([0-9]{1,6}[A-Za-z]?)(?:\\s*[-–,]?\\s*(.*))?")
                    val match = streetPattern.find(line)
                    if (match != null) {
                        // The street is the text before the first comma and before the number, so
                        // it keeps its prefix word such as "Rua".
                        val street = line.substringBefore(",").substringBefore(match.groupValues[2]).trim()
                        val number = match.groupValues[2].trim()
                        val complement = match.groupValues.getOrNull(3)?.trim() ?: ""

                        val fullAddress = if (complement.isNotBlank()) "$street, $number - $complement" else "$street, $number"

                        return CustomerAddress(
                            street = street.ifBlank { line },
                            number = number,
                            complement = complement,
                            fullDisplay = fullAddress
                        )
                    }
                    // After the first prefix hit, the other prefixes are not tried and scanning
                    // goes on to the next line.
                    break
                }
            }
        }
        return null
    }

    override fun extractStoreName(screenTexts: List<String>): String? {
        val cleanLines = screenTexts.flatMap { it.lines() }.map { it.trim() }.filter { it.isNotBlank() }
        val prefixes = listOf("restaurante", "loja", "retirar em", "retirada em")

        for (line in cleanLines) {
            val lower = line.lowercase().trim()
            for (prefix in prefixes) {
                // Both "prefix:" and "prefix " forms count; names shorter than three characters
                // are passed over.
                if (lower.startsWith("$prefix:") || lower.startsWith("$prefix ")) {
                    // Without a colon, a pickup-at phrase is cut off ("Retirar em Bom Sabor" gives
                    // "Bom Sabor"), while "Restaurante Bom Sabor" is returned whole as a name.
                    val possibleName = (if (!line.contains(":") && prefix.endsWith(" em")) line.substring(prefix.length) else line.substringAfter(":")).trim()
                    if (possibleName.length >= 3) {
                        return possibleName
                    }
                }
            }
        }
        return null
    }

    /**
     * Checks run in a fixed order, and the first hit wins: offer, cancelled, delivered, picked up,
     * going to the restaurant, arrived at the restaurant, and IDLE when nothing matches or the
     * list is empty.
     */
    override fun detectScreenState(screenTexts: List<String>): ProviderScreenState {
        if (screenTexts.isEmpty()) return ProviderScreenState.IDLE

        if (isOfferScreen(screenTexts)) {
            return ProviderScreenState.NEW_OFFER
        }

        val cleanLines = screenTexts.flatMap { it.lines() }.map { it.trim() }.filter { it.isNotBlank() }
        val joined = cleanLines.joinToString(" ").lowercase()

        if (joined.contains("cancelada pelo passageiro") ||
            joined.contains("cancelada pelo cliente") ||
            joined.contains("chamada cancelada") ||
            joined.contains("corrida cancelada")) {
            return ProviderScreenState.CANCELLED
        }

        // Evitar falsos positivos de "Corrida Finalizada" se a tela exigir o código do cliente
        val isCodeInput = joined.contains("digite o código") || joined.contains("código do cliente")

        if (!isCodeInput && (joined.contains("corrida finalizada") ||
            joined.contains("entrega concluída") ||
            joined.contains("você ganhou"))) {
            return ProviderScreenState.DELIVERED
        }

        if (isCodeInput || joined.contains("a caminho da entrega") ||
            joined.contains("ir para o destino") ||
            joined.contains("cheguei ao destino") ||
            joined.contains("confirmar entrega")) {
            return ProviderScreenState.PICKED_UP
        }

        if (joined.contains("a caminho do local de retirada") ||
            joined.contains("cheguei ao local de retirada") ||
            joined.contains("ir para o restaurante")) {
            return ProviderScreenState.GOING_TO_RESTAURANT
        }

        if (joined.contains("aguardando retirada") ||
            joined.contains("retirar pedido") ||
            joined.contains("confirmar retirada") ||
            joined.contains("aguarde o estabelecimento")) {
            return ProviderScreenState.ARRIVED_AT_RESTAURANT
        }

        return ProviderScreenState.IDLE
    }

}
