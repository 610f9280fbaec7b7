/*
 * Holds one past order: display strings, an integer score, and numeric distance, gross value and
 * minutes that default to zero.
 */
package com.draritro.copilot.features.history

data class OrderHistoryItem(
    val id: String, 
    val restaurant: String, 
    val destination: String, 
    val distance: String, 
    val value: String, 
    val time: String, 
    val score: Int, 
    val timestamp: String,
    val totalDistanceKm: Double = 0.0,
    val grossValue: Double = 0.0,
    val estimatedMinutes: Int = 0
)
