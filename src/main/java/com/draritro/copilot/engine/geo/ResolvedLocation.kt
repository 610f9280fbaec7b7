package com.draritro.copilot.engine.geo

/**
 * Represents resolved address components: neighborhood and city.
 */
data class ResolvedLocation(
    val neighborhood: String,
    val city: String
)
