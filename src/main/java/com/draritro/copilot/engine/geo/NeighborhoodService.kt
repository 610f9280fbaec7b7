package com.draritro.copilot.engine.geo

import com.draritro.copilot.DeliveryCopilotApp
import com.draritro.copilot.R
import com.draritro.copilot.engine.provider.NeighborhoodLengthComparator
import android.content.Context
import android.location.Geocoder
import android.util.Log
import com.google.gson.JsonParser
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object NeighborhoodService {

    private const val TAG = "NeighborhoodService"

    /**
     * Sorted once at load, so every suggestion list and first-match search follows alphabetical
     * order.
     */
    val KNOWN_CITIES = listOf(
        "São Paulo", "Guarulhos", "São Bernardo do Campo", "Santo André", "Osasco",
        "São Caetano do Sul", "Diadema", "Mauá", "Barueri", "Carapicuíba",
        "Taboão da Serra", "Suzano", "Mogi das Cruzes", "Itaquaquecetuba",
        "Embu das Artes", "Cotia", "Ferraz de Vasconcelos", "Francisco Morato",
        "Itapevi", "Poá", "Ribeirão Pires", "Santana de Parnaíba", "Jandira",
        "Caieiras", "Mairiporã", "Arujá", "Campinas", "Santos"
    ).sorted()

    /**
     * Mapeamento estático de bairros principais para suas Cidades correspondentes.
     */
    val CITY_NEIGHBORHOODS_MAP = mapOf(
        "Guarulhos" to listOf(
            "Macedo", "Vila Galvão", "Vila Augusta", "Gopoúva", "Gopouva", "Jardim Maia", "Maia", "Bom Clima", "Parque Cecap", "Cecap",
            "Cumbica", "Pimentas", "Bonsucesso", "Taboão", "Ponte Grande", "Vila Rio de Janeiro", "Vila Rio",
            "Picanço", "Jardim Cocaia", "Cocaia", "Presidente Dutra", "Bosque Maia", "Vila Barros", "Jardim Tranquilidade",
            "Tranquilidade", "Lavras", "Cabuçu", "Inocoop", "Água Chata", "Morros", "Vila Fátima", "Itapegica", "Vila Rosália",
            "Jardim Santa Mena", "Santa Mena", "Parque Continental", "Continental", "Vila Nova Bonsucesso",
            "Jardim São João", "São João", "Água Azul", "Fortaleza"
        ),
        "Osasco" to listOf(
            "Bela Vista", "Jaguaribe", "Rochdale", "Presidente Altino", "Quitaúna", "Vila Campesina",
            "Umuarama", "Veloso", "Munhoz Júnior", "Metalúrgicos", "Cipava", "Km 18", "Vila Yara", "Padroeira",
            "Novo Osasco", "IAPI", "Jardim das Flores", "Ayrosa"
        ),
        "Santo André" to listOf(
            "Campestre", "Bairro Jardim", "Jardim", "Vila Assunção", "Vila Bastos", "Vila Gilda",
            "Utinga", "Camilópolis", "Parque das Nações", "Vila Pires", "Vila Luzita", "Bangú",
            "Casa Branca", "Parque Novo Oratório", "Vila Palmares", "Vila Humaitá"
        ),
        "São Bernardo do Campo" to listOf(
            "Rudge Ramos", "Baeta Neves", "Assunção", "Demarchi", "Nova Petrópolis", "Paulicéia",
            "Taboão", "Anchieta", "Alvarenga", "Ferrazópolis", "Riacho Grande", "Planalto"
        ),
        "São Caetano do Sul" to listOf(
            "Santa Paula", "Barcelona", "Fundação", "Cerâmica", "Santa Maria", "Santo Antônio",
            "Olímpico", "Prosperidade", "Mauá", "São José", "Jardim São Caetano"
        ),
        "Diadema" to listOf(
            "Conceição", "Eldorado", "Piraporinha", "Serraria", "Canhema", "Casa Grande",
            "Vila Nogueira", "Inamar", "Campanário"
        ),
        "Barueri" to listOf(
            "Alphaville", "Tamboré", "Jardim Belval", "Jardim Silveira", "Bethaville",
            "Aldeia de Barueri", "Engenho Novo", "Parque Viana", "Jardim Paulista"
        ),
        "Mauá" to listOf(
            "Vila Assis Brasil", "Vila Noêmia", "Parque São Vicente", "Jardim Zaíra",
            "Zaíra", "Vila Bocaina", "Gupituba", "Jardim Maringá", "Capuava"
        ),
        "Mogi das Cruzes" to listOf(
            "Braz Cubas", "Jundiapeba", "César de Souza", "Alto Ipiranga", "Mogi Moderno", "Vila Oliveira", "Ponte Grande"
        ),
        "Suzano" to listOf(
            "Palmeiras", "Boa Vista", "Vila Amorim", "Jardim Imperador", "Cidade Edson", "Vila Figueira", "Miguel Badra"
        ),
        "Itaquaquecetuba" to listOf(
            "Aracaré", "Manoel Feio", "Monte Belo", "Jardim Caiuby", "Piratininga", "Vila Virgínia"
        ),
        "Taboão da Serra" to listOf(
            "Parque Pinheiros", "Jardim América", "Vila Iasi", "Jardim Maria Rosa", "Jardim Leme"
        ),
        "Carapicuíba" to listOf(
            "Vila Dirce", "Cohab", "Vila Silviânia", "Parque Jandaia", "Ariston"
        ),
        "Ferraz de Vasconcelos" to listOf(
            "Vila Romanópolis", "Jardim São João", "Vila Santo Antônio", "Parque São Francisco"
        ),
        "Poá" to listOf(
            "Calmon Viana", "Vila Varela", "Jardim Ivone", "Vila Açoreana"
        ),
        "Arujá" to listOf(
            "Arujamérica", "Jordanópolis", "Parque Rodrigo Barreto", "Center Ville"
        )
    )

    /**
     * Base de bairros conhecidos da Cidade de São Paulo e Grande SP (sem repetições, ordenada).
     */
    val KNOWN_NEIGHBORHOODS = (listOf(
        "Aclimação", "Alto da Boa Vista", "Alto da Lapa", "Alto de Pinheiros", "Anhanguera", "Artur Alvim",
        "Barra Funda", "Bela Vista", "Belém", "Bom Retiro", "Brás", "Brasilândia", "Brooklin", "Butantã",
        "Cachoeirinha", "Cambuci", "Campo Belo", "Campo Grande", "Campo Limpo", "Cangaíba", "Capão Redondo",
        "Casa Verde", "Cerqueira César", "Chácara Flora", "Chácara Klabin", "Chácara Santo Antônio",
        "Cidade Ademar", "Cidade Dutra", "Cidade Líder", "Cidade Tiradentes", "Consolação", "Cursino",
        "Ermelino Matarazzo", "Freguesia do Ó", "Grajaú", "Granja Julieta", "Guaianases", "Higienópolis",
        "Ibirapuera", "Iguatemi", "Indianópolis", "Interlagos", "Ipiranga", "Itaim Bibi", "Itaim Paulista",
        "Itaquera", "Jabaquara", "Jaçanã", "Jaguara", "Jaguaré", "Jaraguá", "Jardim América", "Jardim Ângela",
        "Jardim Europa", "Jardim Helena", "Jardim Marajoara", "Jardim Paulista", "Jardim Paulistano",
        "Jardim São Luís", "José Bonifácio", "Lapa", "Liberdade", "Limão", "Mandaqui", "Moema", "Mooca",
        "Morumbi", "Pacaembu", "Panamby", "Pari", "Parada Inglesa", "Parque da Mooca", "Parque do Carmo",
        "Pedreira", "Penha", "Perdizes", "Perus", "Pinheiros", "Pirituba", "Ponte Rasa", "Raposo Tavares",
        "Real Parque", "República", "Rio Pequeno", "Sacomã", "Santa Cecília", "Santa Cruz", "Santa Efigênia",
        "Santana", "Santo Amaro", "São Lucas", "São Mateus", "São Miguel Paulista", "São Rafael",
        "Saúde", "Sé", "Sumaré", "Tatuapé", "Tremembé", "Tucuruvi", "Vila Andrade", "Vila Buarque",
        "Vila Carrão", "Vila Clementino", "Vila Curuçá", "Vila Formosa", "Vila Guilherme", "Vila Gumercindo",
        "Vila Jacuí", "Vila Leopoldina", "Vila Madalena", "Vila Maria", "Vila Mariana", "Vila Mascote",
        "Vila Matilde", "Vila Medeiros", "Vila Monumento", "Vila Nova Conceição", "Vila Olímpia",
        "Vila Prudente", "Vila Romana", "Vila Santa Catarina", "Vila Sônia", "Vila Carmosina",
        "Vila Nova União", "Jardim Aurora", "Jardim Robru", "Parque Guaianazes", "Vila Ré",
        "Vila Esperança", "Cidade Patriarca", "Vila Pirajussara", "Centro"
    ) + CITY_NEIGHBORHOODS_MAP.values.flatten()).distinct().sorted()

    /**
     * KNOWN_NEIGHBORHOODS with the longest names first, each with its whole-word pattern, compiled
     * once for the first-match search.
     */
    private val NEIGHBORHOODS_LONGEST_FIRST =
        KNOWN_NEIGHBORHOODS.sortedWith(NeighborhoodLengthComparator())
            .map { nb -> nb to Regex("\\b" + Regex.escape(nb) + "\\b", RegexOption.IGNORE_CASE) }

    /**
     * The longest known neighbourhood that the text names as a whole word, so "Jardim América" wins
     * over the shorter prefix "Jardim", and the \b anchors keep "Lapa" from matching inside a longer
     * word. Null when the text names none.
     */
    private fun longestNamedNeighborhood(text: String): String? =
        NEIGHBORHOODS_LONGEST_FIRST.firstOrNull { (_, wholeWord) -> wholeWord.containsMatchIn(text) }?.first

    /**
     * The 5-second connect and read limits bound how long step 4 of resolveNeighborhood can block.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    /**
     * Both caches are keyed by the trimmed raw address. Entries stay until clearCache. Lookups run
     * at once on the IO pool, so the maps are concurrent.
     */
    private val resolvedCache = ConcurrentHashMap<String, String>()
    private val resolvedCityCache = ConcurrentHashMap<String, String>()

    /**
     * Tenta identificar a Cidade correspondente a um Bairro de forma instantânea via mapa estático.
     */
    fun getCityForNeighborhood(neighborhood: String): String? {
        val trim = neighborhood.trim()
        if (trim.isBlank()) return null
        val named = longestNamedNeighborhood(trim)

        for ((city, neighborhoods) in CITY_NEIGHBORHOODS_MAP) {
            for (n in neighborhoods) {
                // An entry counts only as the whole text or as the longest known neighbourhood that
                // the text names, so "Jardim Europa" is not taken for Santo André's "Jardim" and
                // a whole address still resolves. mapOf keeps insertion order, so names listed
                // under two cities ("Taboão", "Ponte Grande", "Jardim São João") always resolve to
                // the city declared first.
                if (n.equals(trim, ignoreCase = true) || n.equals(named, ignoreCase = true)) {
                    return city
                }
            }
        }
        return null
    }

    /**
     * Valida se um bairro pertence à cidade informada usando o mapa estático.
     */
    fun isNeighborhoodInCity(neighborhood: String, city: String): Boolean {
        val cityTrim = city.trim()
        val nbTrim = neighborhood.trim()
        if (cityTrim.isBlank() || nbTrim.isBlank()) return false

        // Only cities that are keys of the map can return true. São Paulo and other cities without
        // an entry always give false.
        val cityMatch = CITY_NEIGHBORHOODS_MAP.entries.find { it.key.equals(cityTrim, ignoreCase = true) }
        if (cityMatch != null) {
            // The same rule as getCityForNeighborhood: the whole text or the longest known
            // neighbourhood that it names.
            val named = longestNamedNeighborhood(nbTrim)
            for (n in cityMatch.value) {
                if (n.equals(nbTrim, ignoreCase = true) || n.equals(named, ignoreCase = true)) {
                    return true
                }
            }
        }
        return false
    }

    fun isTimeOrSchedule(text: String): Boolean {
        val trim = text.trim()
        val lower = trim.lowercase(Locale.ROOT)
        
        // Flags horários fixos ou prazos simples
        if (trim.matches(Regex("^\\d{1,2}:\\d{2}(?::\\d{2})?$"))) return true
        // Accepts forms like "14h", "14h30", "18hs" and "9 h". Minutes must be 00–59.
        if (trim.matches(Regex("(?i)^\\d{1,2}\\s*h(?:[0-5]\\d)?s?$"))) return true
        
        // Flags de texto descritivo de horários
        if (lower.startsWith("entregue até") || 
            lower.startsWith("entrega até") || 
            lower.startsWith("chegue até") || 
            lower.startsWith("chegue na loja até") || 
            lower.startsWith("chegar até") || 
            lower.startsWith("chegada até") ||
            lower.startsWith("horário:") ||
            lower.startsWith("horario:") ||
            lower.startsWith("previsão:") ||
            lower.startsWith("previsto:")) {
            return true
        }
        
        // These patterns require a clock time after "até", as in "até às 14:30" or "entregue até
        // 9:00 hoje".
        if (lower.matches(Regex("(?i)^até\\s+(?:às\\s+|as\\s+)?\\d{1,2}:\\d{2}.*")) ||
            lower.matches(Regex("(?i)^entregue?\\s+até\\s+\\d{1,2}:\\d{2}.*")) ||
            lower.matches(Regex("(?i)^chegue?\\s+(?:na\\s+loja\\s+)?até\\s+\\d{1,2}:\\d{2}.*"))) {
            return true
        }
        
        // Flags de tempos de viagem/duração
        if (trim.matches(Regex("(?i)^\\d{1,3}\\s*(?:min|minutos|s|seg|segundos)$"))) return true
        
        return false
    }

    /**
     * Resolve endereços brutos para bairros usando cascata de fontes:
     * 1. Dicionário local de bairros conhecidos
     * 2. Padrão "Loja - Bairro, Cidade"
     * 3. Geocoder nativo do Android
     * 4. API REST pública Nominatim OpenStreetMap
     * 5. Parte inicial do logradouro
     */
    suspend fun resolveNeighborhood(context: Context? = null, rawAddress: String): String = withContext(Dispatchers.IO) {
        val trim = rawAddress.trim()
        // Blank text, text that is already the placeholder, and schedule text all map to "Região
        // de Entrega". None of these is cached.
        if (trim.isBlank() || trim.startsWith("Região de Entrega", ignoreCase = true) || isTimeOrSchedule(trim)) {
            return@withContext "Região de Entrega"
        }

        val cached = resolvedCache[trim]
        if (cached != null) return@withContext cached

        // 1. Tentar match imediato checando dicionário local de bairros conhecidos
        val nb = longestNamedNeighborhood(trim)
        if (nb != null) {
            resolvedCache[trim] = nb
            // The city is looked up from the matched neighborhood name, not from the whole
            // address.
            getCityForNeighborhood(nb)?.let { resolvedCityCache[trim] = it }
            return@withContext nb
        }

        // 2. Tentar extrair bairro de textos no formato "Loja - Bairro, Cidade"
        if (trim.contains("-")) {
            // Only the text after the first dash is used, cut at the next dash or comma. For
            // example, "Loja X - Vila Galvão, Guarulhos" gives "Vila Galvão".
            val parts = trim.substringAfter("-").split("-", ",")
            val afterDash = parts[0].trim()
            // The candidate is rejected if it is shorter than 3 or longer than 40 characters,
            // equals a known city, looks like a time, or is made only of digits, punctuation or
            // underscores.
            if (afterDash.length in 3..40 && !isKnownCity(afterDash) && !isTimeOrSchedule(afterDash) && !afterDash.matches(Regex("^[0-9\\W_]+$"))) {
                resolvedCache[trim] = afterDash
                getCityForNeighborhood(afterDash)?.let { resolvedCityCache[trim] = it }
                return@withContext afterDash
            }
        }

        // 3. Tentar Geocoder nativo do Android (Se contexto fornecido e aparelho possuir serviço)
        try {
            if (context != null && Geocoder.isPresent()) {
                val geocoder = Geocoder(context, Locale("pt", "BR"))
                // When no known city appears in the text, ", SP" is appended so the single result
                // is biased toward the state.
                val query = if (!trim.contains("São Paulo", ignoreCase = true) && !KNOWN_CITIES.any { trim.contains(it, ignoreCase = true) }) "$trim, SP" else trim
                val addresses = geocoder.getFromLocationName(query, 1)
                if (addresses != null && addresses.isNotEmpty()) {
                    val address = addresses[0]
                    val subLocality = address.subLocality
                    // The city is cached even when the sub-locality is rejected below, so
                    // resolveFullLocation can still read it from resolvedCityCache.
                    val locality = address.locality ?: address.subAdminArea
                    if (!locality.isNullOrBlank()) {
                        resolvedCityCache[trim] = locality.trim()
                    }
                    // A sub-locality that is itself a city name is not accepted as a neighborhood.
                    if (!subLocality.isNullOrBlank() && !isKnownCity(subLocality)) {
                        val resolved = subLocality.trim()
                        resolvedCache[trim] = resolved
                        Log.i(TAG, " Geocoder resolveu '$trim' -> Bairro '$subLocality', Cidade '$locality'")
                        return@withContext resolved
                    }
                }
            }
        } catch (e: Exception) {
            // Any Geocoder failure only logs and falls through to the next source.
            Log.w(TAG, "Falha no Geocoder Android para '$trim': ${e.message}")
        }

        // 4. Tentar API Nominatim OpenStreetMap
        try {
            // ", SP, Brasil" is always appended here, even when the text already names a city.
            val encoded = URLEncoder.encode(trim + ", SP, Brasil", "UTF-8")
            val url = "${DeliveryCopilotApp.getInstance().getString(R.string.geocoding_base_url)}/search?q=$encoded&format=json&addressdetails=1&limit=1&countrycodes=br"
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "DrariTroCopilot/1.0 (Android)")
                .build()
            // This is a blocking call. It is acceptable only because the whole function runs on
            // Dispatchers.IO, and the 5-second client timeouts bound it.
            val response = httpClient.newCall(request).execute()
            if (response.isSuccessful) {
                val bodyStr = response.body?.string() ?: ""
                // A body that is not a JSON array throws here. The catch below turns that into a
                // fall-through to step 5.
                val jsonArray = JsonParser.parseString(bodyStr).asJsonArray
                if (jsonArray.size() > 0) {
                    val feature = jsonArray[0].asJsonObject
                    if (feature.has("address")) {
                        val addrObj = feature.getAsJsonObject("address")
                        // The suburb is preferred over the neighbourhood, and the city is taken
                        // from city, town or municipality in that order.
                        val suburb = addrObj.get("suburb")?.asString ?: addrObj.get("neighbourhood")?.asString
                        val city = addrObj.get("city")?.asString ?: addrObj.get("town")?.asString ?: addrObj.get("municipality")?.asString
                        if (!city.isNullOrBlank()) {
                            resolvedCityCache[trim] = city.trim()
                        }
                        if (!suburb.isNullOrBlank() && !isKnownCity(suburb)) {
                            val resolved = suburb.trim()
                            resolvedCache[trim] = resolved
                            Log.i(TAG, " Nominatim resolveu '$trim' -> Bairro '$suburb', Cidade '$city'")
                            return@withContext resolved
                        }
                    }
                }
            } else {
                // Only reading the body closes it; an error answer is closed here.
                response.close()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Falha no Nominatim para '$trim': ${e.message}")
        }

        // 5. Se ainda não achou e tiver formato de logradouro, extrair a melhor parte possível
        val streetCleaned = trim.replaceFirst(Regex("^(?:Rua|Av\\.?|Avenida|Alameda|Travessa|Praça)\\s+", RegexOption.IGNORE_CASE), "")
            .split("-", ",")[0]
            .trim()

        if (!isKnownCity(streetCleaned) && !isTimeOrSchedule(streetCleaned) && streetCleaned.length >= 3 && !streetCleaned.matches(Regex("^[0-9\\W_]+$"))) {
            resolvedCache[trim] = streetCleaned
            return@withContext streetCleaned
        }

        // The fallback is not cached, so the same address repeats the Geocoder and network lookups
        // on every call.
        return@withContext "Região de Entrega"
    }

    /**
     * Resolve a localização completa (Bairro + Cidade) para um endereço.
     */
    suspend fun resolveFullLocation(context: Context?, rawAddress: String): ResolvedLocation = withContext(Dispatchers.IO) {
        val trim = rawAddress.trim()
        
        // 0. Obter bairro resolvido utilizando a lógica de resolução de bairro
        val resolvedNb = resolveNeighborhood(context, trim)
        
        // 1. Tentar identificar a cidade via mapeamento estático (por bairro resolvido ou endereço original)
        val cityFromStatic = getCityForNeighborhood(resolvedNb) ?: getCityForNeighborhood(trim)
        if (cityFromStatic != null) {
            return@withContext ResolvedLocation(
                neighborhood = if (isKnownCity(resolvedNb)) "Região de Entrega" else resolvedNb,
                city = cityFromStatic
            )
        }

        // 2. Verificar se a string contém explicitamente o nome de uma cidade conhecida
        for (c in KNOWN_CITIES) {
            // KNOWN_CITIES is alphabetical, so the first city named in the text in that order is
            // returned.
            if (Regex("\\b" + Regex.escape(c) + "\\b", RegexOption.IGNORE_CASE).containsMatchIn(trim)) {
                return@withContext ResolvedLocation(
                    neighborhood = if (isKnownCity(resolvedNb)) "Região de Entrega" else resolvedNb,
                    city = c
                )
            }
        }

        // 3. Cidade capturada no cache durante a resolução do bairro
        val cachedCity = resolvedCityCache[trim]
        if (!cachedCity.isNullOrBlank()) {
            return@withContext ResolvedLocation(
                neighborhood = if (isKnownCity(resolvedNb)) "Região de Entrega" else resolvedNb,
                city = cachedCity
            )
        }

        // 4. Padrão: São Paulo
        return@withContext ResolvedLocation(
            neighborhood = if (isKnownCity(resolvedNb)) "Região de Entrega" else resolvedNb,
            city = "São Paulo"
        )
    }

    /**
     * Retorna sugestões de cidades para autocompletar/sugerir no campo de entrada.
     */
    fun searchCityOnlySuggestions(query: String): List<String> {
        val q = query.trim().lowercase(Locale.ROOT)
        // Queries shorter than two characters return nothing. Results are capped at 10 and stay
        // alphabetical.
        if (q.length < 2) return emptyList()
        return KNOWN_CITIES.filter { c -> c.lowercase(Locale.ROOT).contains(q) }.take(10)
    }

    /**
     * Retorna sugestões de bairros para autocompletar/sugerir no campo de entrada.
     */
    fun searchNeighborhoodOnlySuggestions(query: String): List<String> {
        val q = query.trim().lowercase(Locale.ROOT)
        if (q.length < 2) return emptyList()
        return KNOWN_NEIGHBORHOODS.filter { n ->
            n.lowercase(Locale.ROOT).contains(q)
        }.take(10)
    }

    /**
     * Retorna sugestões combinadas de bairros e cidades para autocompletar.
     */
    fun searchSuggestions(query: String): List<String> {
        return searchLocationSuggestions(query)
    }

    /**
     * Retorna sugestões de cidades e bairros que contêm o texto digitado (cidades primeiro).
     */
    fun searchLocationSuggestions(query: String): List<String> {
        val q = query.trim().lowercase(Locale.ROOT)
        if (q.length < 2) return emptyList()

        val matchedCities = KNOWN_CITIES.filter { it.lowercase(Locale.ROOT).contains(q) }
        val matchedNeighborhoods = KNOWN_NEIGHBORHOODS.filter { it.lowercase(Locale.ROOT).contains(q) }

        // Cities come first. distinct drops a name that is both a city and a neighborhood, such as
        // "Mauá", and the cap of 10 applies after merging.
        return (matchedCities + matchedNeighborhoods).distinct().take(10)
    }

    /**
     * Verifica se o texto é uma cidade conhecida da Grande SP
     */
    fun isKnownCity(name: String): Boolean {
        val trim = name.trim()
        // This is an exact case-insensitive match after trim, with no accent folding. "Sao Paulo"
        // is not recognised.
        return KNOWN_CITIES.any { it.equals(trim, ignoreCase = true) }
    }

    /**
     * Verifica se o texto é um bairro conhecido da Grande SP
     */
    fun isKnownNeighborhood(name: String): Boolean {
        val trim = name.trim()
        return KNOWN_NEIGHBORHOODS.any { it.equals(trim, ignoreCase = true) }
    }

    /**
     * Limpa o cache de resoluções
     */
    fun clearCache() {
        // Both caches are cleared together so a neighborhood is never kept without the city
        // resolved alongside it.
        resolvedCache.clear()
        resolvedCityCache.clear()
    }
}
