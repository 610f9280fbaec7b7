/*
 * Stores a monthly earnings target, the chosen working weekdays and per-date earnings in one
 * private SharedPreferences file, and derives month summaries and day lists from them. The target
 * and weekdays are kept as strings, and all earnings as one JSON map keyed by ISO date. Every
 * write reads the current value, changes it and saves it back with apply(). calculateSummary
 * combines the three stored values with the current date. getDaysForMonth builds on that summary,
 * so both read the same preferences.
 */
package com.draritro.copilot.features.financial

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

object FinancialManager {
    
    private const val PREFS_NAME = "delivery_helper_prefs"
    private const val KEY_MONTHLY_TARGET = "financial_monthly_target"
    private const val KEY_WORKING_DAYS = "financial_working_days"
    private const val KEY_DAILY_EARNINGS = "financial_daily_earnings"
    private const val KEY_FINANCES_FIRST_ACCESS = "financial_first_access_prompted"
    
    private val gson = Gson()
    /**
     * Keys therefore look like yyyy-MM-dd, which calculateSummary relies on when it matches a
     * month by string prefix.
     */
    private val dateFormatter = DateTimeFormatter.ISO_LOCAL_DATE // yyyy-MM-dd
    
    /**
     * Used whenever no weekday list is stored or the stored list cannot be parsed; Sunday is the
     * only day left out.
     */
    private val DEFAULT_WORKING_DAYS = setOf(
        DayOfWeek.MONDAY,
        DayOfWeek.TUESDAY,
        DayOfWeek.WEDNESDAY,
        DayOfWeek.THURSDAY,
        DayOfWeek.FRIDAY,
        DayOfWeek.SATURDAY
    )

    // -------------------- Preferences Getters & Setters --------------------

    fun isFirstFinancesAccess(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Nothing is stored until setFinancesFirstAccessDone runs, so the false default makes this
        // return true before that call.
        return !prefs.getBoolean(KEY_FINANCES_FIRST_ACCESS, false)
    }

    fun setFinancesFirstAccessDone(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putBoolean(KEY_FINANCES_FIRST_ACCESS, true).apply()
    }

    fun hasMonthlyTarget(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Both checks are needed: a stored string that fails to parse, or parses to zero, yields
        // 0.0 and counts as no target.
        return prefs.contains(KEY_MONTHLY_TARGET) && getMonthlyTarget(context) > 0.0
    }

    fun getMonthlyTarget(context: Context): Double {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val str = prefs.getString(KEY_MONTHLY_TARGET, null)
        // Commas become dots so that a value like "1500,5" still parses, here to 1500.5; null or
        // unparsable text gives 0.0.
        return str?.replace(",", ".")?.toDoubleOrNull() ?: 0.0
    }

    fun setMonthlyTarget(context: Context, target: Double) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Zero or negative clears the key instead of saving it, so hasMonthlyTarget then reports
        // false.
        if (target <= 0.0) {
            prefs.edit().remove(KEY_MONTHLY_TARGET).apply()
        } else {
            // Locale.US forces a dot separator and two decimals, so 1234.567 is stored as
            // "1234.57".
            prefs.edit().putString(KEY_MONTHLY_TARGET, String.format(Locale.US, "%.2f", target)).apply()
        }
    }

    fun getWorkingDays(context: Context): Set<DayOfWeek> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val str = prefs.getString(KEY_WORKING_DAYS, null) ?: return DEFAULT_WORKING_DAYS
        return try {
            // Stored values are ISO weekday numbers, so "1,3" becomes MONDAY and WEDNESDAY; a
            // number outside 1–7 throws from DayOfWeek.of and falls back to the defaults.
            str.split(",").filter { it.isNotBlank() }.map { DayOfWeek.of(it.trim().toInt()) }.toSet()
        } catch (e: Exception) {
            DEFAULT_WORKING_DAYS
        }
    }

    fun setWorkingDays(context: Context, days: Set<DayOfWeek>) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Sorted ISO numbers give a fixed form, e.g. {FRIDAY, MONDAY} becomes "1,5".
        val str = days.map { it.value }.sorted().joinToString(",")
        prefs.edit().putString(KEY_WORKING_DAYS, str).apply()
    }

    fun toggleWorkingDay(context: Context, day: DayOfWeek): Set<DayOfWeek> {
        val current = getWorkingDays(context).toMutableSet()
        if (current.contains(day)) {
            // When the set holds only this day, the removal is skipped and the unchanged set is
            // still saved and returned.
            if (current.size > 1) { // Prevent leaving zero working days
                current.remove(day)
            }
        } else {
            current.add(day)
        }
        setWorkingDays(context, current)
        return current
    }

    // -------------------- Earnings Management --------------------

    private class AllEarningsType : TypeToken<Map<String, Double>>()

    /**
     * Malformed JSON gives an empty map; because setEarningForDate and removeEarningForDate save
     * the whole map back, the next write after that replaces the stored earnings.
     */
    fun getAllEarnings(context: Context): Map<String, Double> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val json = prefs.getString(KEY_DAILY_EARNINGS, null) ?: return emptyMap()
        return try {
            val type = AllEarningsType().type
            gson.fromJson<Map<String, Double>>(json, type) ?: emptyMap()
        } catch (e: Exception) {
            emptyMap()
        }
    }

    fun getEarningForDate(context: Context, date: LocalDate): Double? {
        return getAllEarnings(context)[date.format(dateFormatter)]
    }

    fun setEarningForDate(context: Context, date: LocalDate, amount: Double) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val map = getAllEarnings(context).toMutableMap()
        val key = date.format(dateFormatter)
        // A zero or negative amount deletes the entry for that date rather than storing it.
        if (amount <= 0.0) {
            map.remove(key)
        } else {
            map[key] = amount
        }
        prefs.edit().putString(KEY_DAILY_EARNINGS, gson.toJson(map)).apply()
    }

    fun removeEarningForDate(context: Context, date: LocalDate) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val map = getAllEarnings(context).toMutableMap()
        map.remove(date.format(dateFormatter))
        prefs.edit().putString(KEY_DAILY_EARNINGS, gson.toJson(map)).apply()
    }

    // -------------------- Calculation Logic --------------------

    fun calculateSummary(context: Context, yearMonth: YearMonth = YearMonth.now()): MonthlyFinancialSummary {
        // All stored values are read once up front, and LocalDate.now uses the device's default
        // time zone.
        val target = getMonthlyTarget(context)
        val workingDays = getWorkingDays(context)
        val earnings = getAllEarnings(context)
        val today = LocalDate.now()
        val currentYearMonth = YearMonth.now()

        // 1. Calculate total earned this month
        var totalEarned = 0.0
        // The zero-padded year and month followed by a dash match only the ISO keys of that month,
        // since each key starts with the same fields.
        val yearMonthStr = String.format(Locale.US, "%04d-%02d-", yearMonth.year, yearMonth.monthValue)
        
        earnings.forEach { (key, amount) ->
            if (key.startsWith(yearMonthStr)) {
                totalEarned += amount
            }
        }

        // Both sides are clamped at zero: target 1000 with 1200 earned gives remaining 0 and
        // surplus 200, while 400 earned gives remaining 600 and surplus 0.
        val remainingTarget = (target - totalEarned).coerceAtLeast(0.0)
        val surplus = (totalEarned - target).coerceAtLeast(0.0)
        // The target > 0 check keeps an unset target, where 0 earned already equals 0, from
        // counting as completed.
        val isGoalCompleted = totalEarned >= target && target > 0

        // 2. Calculate remaining working days in this month
        var remainingWorkingDays = 0
        if (yearMonth == currentYearMonth) {
            // Count remaining working days from tomorrow inclusive (or today if not logged)
            // Today still counts as an available day if target isn't met.
            // But if today already has a positive earning, we look at days from tomorrow.
            val todayAmount = earnings[today.format(dateFormatter)]
            val todayLogged = todayAmount != null && todayAmount > 0.0
            // A positive amount logged today moves the start to tomorrow; on the 30th of a 30-day
            // month that gives 31, so the range check below leaves the count at 0.
            val startDay = if (todayLogged) today.dayOfMonth + 1 else today.dayOfMonth
            
            val lastDayOfMonth = yearMonth.lengthOfMonth()
            if (startDay <= lastDayOfMonth) {
                for (day in startDay..lastDayOfMonth) {
                    val targetDate = yearMonth.atDay(day)
                    val dayOfWeek = targetDate.dayOfWeek
                    if (workingDays.contains(dayOfWeek)) {
                        remainingWorkingDays++
                    }
                }
            }
        } else if (yearMonth.isAfter(currentYearMonth)) {
            // Future month
            val lastDayOfMonth = yearMonth.lengthOfMonth()
            // Every matching weekday in a month after the current one still lies ahead, so all of
            // them are counted.
            for (day in 1..lastDayOfMonth) {
                val targetDate = yearMonth.atDay(day)
                val dayOfWeek = targetDate.dayOfWeek
                if (workingDays.contains(dayOfWeek)) {
                    remainingWorkingDays++
                }
            }
        } else {
            // Past month
            remainingWorkingDays = 0
        }

        // 3. Daily target calculation
        val averageDailyRequired = if (remainingTarget > 0 && remainingWorkingDays > 0) {
            // Spreads what is left over the remaining working days, e.g. 600 over 4 days gives 150
            // per day; a met target or no days left gives 0.0.
            remainingTarget / remainingWorkingDays
        } else {
            0.0
        }

        // toInt truncates and the result is kept within 0–999, so 1200 earned of 1000 gives 120
        // and 33.9 percent gives 33.
        val completionPercentage = if (target > 0.0) {
            ((totalEarned / target) * 100).toInt().coerceIn(0, 999)
        } else {
            0
        }

        return MonthlyFinancialSummary(
            yearMonth,
            target,
            totalEarned,
            remainingTarget,
            completionPercentage,
            remainingWorkingDays,
            averageDailyRequired,
            isGoalCompleted,
            surplus
        )
    }

    fun getDaysForMonth(context: Context, yearMonth: YearMonth = YearMonth.now()): List<DayFinancialStatus> {
        val workingDays = getWorkingDays(context)
        val earnings = getAllEarnings(context)
        // The summary runs its own preference reads, separate from the two just above.
        val summary = calculateSummary(context, yearMonth)
        val today = LocalDate.now()
        
        val days = mutableListOf<DayFinancialStatus>()
        val lastDay = yearMonth.lengthOfMonth()
        
        for (day in 1..lastDay) {
            val date = yearMonth.atDay(day)
            val isWorking = workingDays.contains(date.dayOfWeek)
            val isToday = date == today
            val isPast = date.isBefore(today)
            // Since each date is compared with the same today value, exactly one of isPast,
            // isToday and isFuture is true.
            val isFuture = date.isAfter(today)
            val earningAmount = earnings[date.format(dateFormatter)]
            
            days.add(
                DayFinancialStatus(
                    date = date,
                    dayOfMonth = day,
                    dayOfWeek = date.dayOfWeek,
                    isWorkingDay = isWorking,
                    isPast = isPast,
                    isToday = isToday,
                    isFuture = isFuture,
                    earnedAmount = earningAmount,
                    projectedTarget = if (isWorking) summary.requiredPerDay else 0.0
                )
            )
        }
        // The list has one entry per day of the month in order; non-working days get a projected
        // target of 0.0 and a date with no logged earning gets null.
        return days
    }
}
