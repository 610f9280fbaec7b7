/*
 * Holds the per-day values for one calendar date in a month view: working-day flag, position
 * relative to today, logged earning and daily target.
 */
package com.draritro.copilot.features.financial

import java.time.DayOfWeek
import java.time.LocalDate

data class DayFinancialStatus(
    val date: LocalDate,
    val dayOfMonth: Int,
    val dayOfWeek: DayOfWeek,
    val isWorkingDay: Boolean,
    val isPast: Boolean,
    val isToday: Boolean,
    val isFuture: Boolean,
    val earnedAmount: Double?,
    val projectedTarget: Double
)
