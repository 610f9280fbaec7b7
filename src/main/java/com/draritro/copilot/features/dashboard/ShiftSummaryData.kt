/*
 * Holds one shift's results: an integer delivery count, doubles for money, distance and averages,
 * plus text date and driver name.
 */
package com.draritro.copilot.features.dashboard

data class ShiftSummaryData(
    val shiftDate: String,
    val totalDeliveries: Int,
    val grossEarned: Double,
    val totalKmDriven: Double,
    val estimatedBikeCost: Double,
    val cleanProfit: Double,
    val avgValuePerKm: Double,
    val avgHourlyRate: Double,
    val driverName: String
)
