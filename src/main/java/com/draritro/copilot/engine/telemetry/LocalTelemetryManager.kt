/*
 * Keeps a local log of analysed delivery offers and turns it into dashboard figures for the
 * current shift. recordFromResponse builds a LocalStoredOffer from a request and response and
 * passes it to recordOffer. recordOffer keeps the newest 100 unique ids in memory and writes them
 * as JSON to SharedPreferences. Readers go through getCachedOrLoad, which reads storage only while
 * the memory list is null. getTelemetry reuses its last result until a writer sets isCacheDirty or
 * the shift date changes, while completed-delivery counts and earnings live under their own
 * preference keys.
 */
package com.draritro.copilot.engine.telemetry

import android.content.Context
import android.content.SharedPreferences
import com.draritro.copilot.engine.geo.NeighborhoodService
import com.draritro.copilot.features.dashboard.OfferHistoryItem
import com.draritro.copilot.network.DeliveryAnalyzeRequest
import com.draritro.copilot.network.DeliveryAnalyzeResponse
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Calendar
import java.util.Locale

object LocalTelemetryManager {
    private const val PREFS_NAME = "delivery_helper_prefs"
    private const val KEY_OFFERS_JSON = "local_stored_offers_json"
    private val gson = Gson()

    /**
     * Stays null until the first getCachedOrLoad call; after that it is the working copy, and
     * storage is only written back, never reread.
     */
    private var memoryCachedOffers: MutableList<LocalStoredOffer>? = null
    private var memoryCachedTelemetry: LocalDashboardTelemetry? = null
    private var lastCalculatedShift: String? = null
    /**
     * Starts true so the first getTelemetry call always computes.
     */
    private var isCacheDirty: Boolean = true

    fun getShiftDate(millis: Long = System.currentTimeMillis()): String {
        val cal = Calendar.getInstance().apply { timeInMillis = millis }
        // Se for madrugada antes das 4:00 AM, considera o turno do dia anterior
        val hour = cal.get(Calendar.HOUR_OF_DAY)
        // Uses the default time zone, so 03:30 on the 10th yields the 9th, while 04:00 yields the
        // 10th.
        if (hour < 4) {
            cal.add(Calendar.DAY_OF_YEAR, -1)
        }
        // Calendar months start at zero, hence the +1; Locale.US keeps ASCII digits so stored
        // shift dates compare equal as strings.
        return String.format(
            Locale.US,
            "%04d-%02d-%02d",
            cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)
        )
    }

    /**
     * Synchronized on the object, so all annotated methods share one lock over the cached fields.
     */
    @Synchronized
    fun recordFromResponse(context: Context, request: DeliveryAnalyzeRequest, response: DeliveryAnalyzeResponse) {
        // Uses the request's total distance when present; otherwise pickup plus delivery. Either is
        // floored at 0.1 km so the per-km division below never divides by zero.
        val distanceTotal = (request.totalDistance ?: (request.pickupDistance + request.deliveryDistance)).coerceAtLeast(0.1)
        // Falls back when the server value is not positive: R$12 over 4 km gives 3.0.
        val valorKm = if (response.financial.valuePerKm > 0.0) response.financial.valuePerKm else (request.deliveryValue / distanceTotal)
        // The fallback charges 0.25 per km, so R$12 over 4 km gives 11.0.
        val resolvedProfit = if (response.financial.estimatedProfit > 0.0) response.financial.estimatedProfit else (request.deliveryValue - (distanceTotal * 0.25))

        // Removes that suffix from the response name before it is stored as a destination.
        val rawDestination = if (request.destination.isNotBlank()) request.destination else response.destination.name.replace(" (ASSINATURA EXPIRADA)", "")
        val destination = if (NeighborhoodService.isTimeOrSchedule(rawDestination)) {
            "Região de Entrega"
        } else {
            rawDestination
        }
        // estimatedMinutes falls back from the request to the real total, then the app estimate,
        // then 20.
        val record = LocalStoredOffer(
            id = response.offerId,
            restaurant = if (request.restaurant.isNotBlank()) request.restaurant else response.restaurant.name,
            destination = destination,
            totalDistance = distanceTotal,
            value = request.deliveryValue,
            estimatedMinutes = if (request.estimatedMinutes > 0) request.estimatedMinutes else (response.dayContext?.realTotalMinutes ?: (response.dayContext?.appEstimatedMinutes ?: 20)),
            score = response.score,
            recommendation = response.recommendation,
            valuePerKm = valorKm,
            profit = resolvedProfit,
            timestampMillis = System.currentTimeMillis(),
            shiftDate = getShiftDate()
        )
        recordOffer(context, record)
    }

    @Synchronized
    fun recordOffer(context: Context, offer: LocalStoredOffer) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val list = getCachedOrLoad(prefs).toMutableList()
        // Dropping any record with the same id first means a repeated analysis moves to the front
        // instead of appearing twice.
        list.removeAll { it.id == offer.id }
        list.add(0, offer)
        // The list is newest first, so the cap of 100 drops the oldest records.
        val finalList = if (list.size > 100) list.take(100).toMutableList() else list
        // The cache is updated before saving because apply writes asynchronously and later reads
        // use memory.
        memoryCachedOffers = finalList
        isCacheDirty = true
        saveOffers(prefs, finalList)
    }

    @Synchronized
    fun getTelemetry(context: Context): LocalDashboardTelemetry {
        val currentShiftDate = getShiftDate()
        val cachedTelemetry = memoryCachedTelemetry
        // The shift check makes the dashboard roll over at 4 AM even when nothing new was
        // recorded.
        if (!isCacheDirty && cachedTelemetry != null && lastCalculatedShift == currentShiftDate) {
            return cachedTelemetry
        }

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val list = getCachedOrLoad(prefs)
        val today = list.filter { it.shiftDate == currentShiftDate }
        
        val totalAnalysed = today.size
        // Score bands: 80 and up count as good, below 60 as bad, and 60 to 79 as a warning.
        val approved = today.count { it.score >= 80 }
        val refused = today.count { it.score < 60 }
        val alert = today.count { it.score in 60..79 }
        
        // Potential earnings include warning offers as well as good ones.
        val grossEarnings = today.filter { it.score >= 60 }.sumOf { it.value }
        
        val dayTotalKm = today.sumOf { it.totalDistance }
        val dayTotalGross = today.sumOf { it.value }
        // Divides total value by total km rather than averaging per-offer ratios: R$10 over 2 km
        // plus R$20 over 8 km gives 3.0.
        val dayAvgValuePerKm = if (today.isNotEmpty() && dayTotalKm > 0.0) dayTotalGross / dayTotalKm else 0.0
        
        // Integer division truncates, so 2 approved out of 3 gives 66.
        val approvalRate = if (totalAnalysed > 0) (approved * 100) / totalAnalysed else 0

        // Takes the 20 newest records from every shift, not only today's, and shows values with a
        // comma decimal separator.
        val recentHistory = list.take(20).map { item ->
            OfferHistoryItem(
                id = item.id,
                restaurant = item.restaurant,
                destination = item.destination,
                distance = String.format(Locale.US, "%.1f km", item.totalDistance),
                value = String.format(Locale.US, "R$ %.2f", item.value).replace(".", ","),
                time = "${item.estimatedMinutes} min",
                score = item.score
            )
        }

        // Commas become dots before parsing; a value that cannot be parsed counts as 0.0.
        val dailyGoalEarned = prefs.getString("daily_goal_earned", "0.00")?.replace(",", ".")?.toDoubleOrNull() ?: 0.0
        val completedDeliveries = prefs.getInt("daily_completed_deliveries", 0)

        val telemetry = LocalDashboardTelemetry(
            totalAnalyzedToday = totalAnalysed,
            goodOffersToday = approved,
            badOffersToday = refused,
            warningOffersToday = alert,
            potentialEarningsToday = grossEarnings,
            realEarningsToday = dailyGoalEarned,
            completedDeliveriesCount = completedDeliveries,
            averageValuePerKmToday = dayAvgValuePerKm,
            qualityPercentage = approvalRate,
            recentOffers = recentHistory
        )
        memoryCachedTelemetry = telemetry
        lastCalculatedShift = currentShiftDate
        isCacheDirty = false
        return telemetry
    }

    @Synchronized
    fun recordCompletedDelivery(context: Context, value: Double = 0.0) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Increments the count and adds value to the stored total in one edit.
        val count = prefs.getInt("daily_completed_deliveries", 0) + 1
        val earned = prefs.getString("daily_goal_earned", "0.00")?.replace(",", ".")?.toDoubleOrNull() ?: 0.0
        prefs.edit().putInt("daily_completed_deliveries", count)
            .putString("daily_goal_earned", String.format(Locale.US, "%.2f", earned + value)).apply()
        // Makes the next getTelemetry reread the updated counters.
        isCacheDirty = true
    }

    /**
     * Lets a caller force the next getTelemetry call to recompute.
     */
    fun markCacheDirty() {
        isCacheDirty = true
    }

    @Synchronized
    fun getPaginatedRecentOffers(context: Context, limit: Int = 10, offset: Int = 0): List<OfferHistoryItem> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val list = getCachedOrLoad(prefs)
        // An offset at or past the end gives an empty page.
        if (offset >= list.size) return emptyList()
        
        return list.drop(offset).take(limit).map { item ->
            OfferHistoryItem(
                id = item.id,
                restaurant = item.restaurant,
                destination = item.destination,
                distance = String.format(Locale.US, "%.1f km", item.totalDistance),
                value = String.format(Locale.US, "R$ %.2f", item.value).replace(".", ","),
                time = "${item.estimatedMinutes} min",
                score = item.score
            )
        }
    }

    @Synchronized
    fun clearShift(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val list = getCachedOrLoad(prefs)
        val currentShiftDate = getShiftDate()
        // Removes only the current shift's offers; earlier shifts and the completed-delivery
        // counters stay.
        val updated = list.filter { it.shiftDate != currentShiftDate }.toMutableList()
        memoryCachedOffers = updated
        isCacheDirty = true
        saveOffers(prefs, updated)
    }

    /**
     * Returns the live cached list itself, which is why recordOffer copies it before changing it.
     */
    private fun getCachedOrLoad(prefs: SharedPreferences): MutableList<LocalStoredOffer> {
        val cached = memoryCachedOffers
        if (cached != null) return cached
        val loaded = loadOffers(prefs).toMutableList()
        memoryCachedOffers = loaded
        return loaded
    }

    private fun loadOffers(prefs: SharedPreferences): MutableList<LocalStoredOffer> {
        // No stored JSON means an empty list.
        val json = prefs.getString(KEY_OFFERS_JSON, null) ?: return mutableListOf()
        return try {
            val type = object : TypeToken<MutableList<LocalStoredOffer>>() {}.type
            val loaded: MutableList<LocalStoredOffer> = gson.fromJson(json, type) ?: mutableListOf()
            // Sanitiza registros no carregamento: destinos que são horários viram região genérica
            loaded.map { offer ->
                if (NeighborhoodService.isTimeOrSchedule(offer.destination)) {
                    // This replacement happens in memory only; stored JSON keeps the old text
                    // until the next save rewrites it.
                    offer.copy(destination = "Região de Entrega")
                } else {
                    offer
                }
            }.toMutableList()
        } catch (e: Exception) {
            // Any parse failure gives an empty list, which the next save then writes over the
            // stored data.
            mutableListOf()
        }
    }

    private fun saveOffers(prefs: SharedPreferences, list: MutableList<LocalStoredOffer>) {
        prefs.edit().putString(KEY_OFFERS_JSON, gson.toJson(list)).apply()
    }
}
