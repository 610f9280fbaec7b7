package com.draritro.copilot.features.financial

import java.time.YearMonth

/**
 * Modelo de dados para representar a projeção e progresso da meta financeira mensal.
 */
data class MonthlyFinancialSummary(
    val yearMonth: YearMonth,
    val monthlyTarget: Double,
    val totalEarnedSoFar: Double,
    val remainingAmount: Double,
    val progressPercentage: Int,
    val remainingWorkingDaysCount: Int,
    val requiredPerDay: Double,
    val isTargetAchieved: Boolean,
    val surplusAmount: Double
)
