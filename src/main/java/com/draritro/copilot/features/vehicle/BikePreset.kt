package com.draritro.copilot.features.vehicle

/**
 * Consumption, maintenance and tire defaults are strings; defaultTire, cc and hp have fallback
 * values (0 cc or hp is not shown).
 */
data class BikePreset(
    val model: String,
    val brand: String,
    val category: String,
    val defaultConsumption: String,
    val defaultMaint: String,
    val defaultTire: String = "0.04",
    val cc: Int = 0,
    val hp: Int = 0
)
