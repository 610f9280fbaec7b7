/*
 * Immutable record of one offer, with its route, value, time, score and profit figures, plus a
 * millisecond timestamp and a shift date string.
 */
package com.draritro.copilot.engine.telemetry

data class LocalStoredOffer(
    val id: String,
    val restaurant: String,
    val destination: String,
    val totalDistance: Double,
    val value: Double,
    val estimatedMinutes: Int,
    val score: Int,
    val recommendation: Int,
    val valuePerKm: Double,
    val profit: Double,
    val timestampMillis: Long,
    val shiftDate: String
)
