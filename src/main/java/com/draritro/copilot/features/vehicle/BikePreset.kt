package com.draritro.copilot.features.vehicle

/**
 * Consumption, maintenance and tire defaults are strings; only defaultTire has a fallback value.
 */
data class BikePreset(
    val model: String,
    val brand: String,
    val category: String,
    val defaultConsumption: String,
    val defaultMaint: String,
    val defaultTire: String = "0.04"
)
