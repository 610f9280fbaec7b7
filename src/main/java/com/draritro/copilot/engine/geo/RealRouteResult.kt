/*
 * Carries one route's pickup, delivery and total distances in kilometres, plus an estimated time
 * in whole minutes.
 */
package com.draritro.copilot.engine.geo

/**
 * Store coordinates default to null when the caller omits them.
 */
data class RealRouteResult(
    val pickupDistanceKm: Double,
    val deliveryDistanceKm: Double,
    val totalDistanceKm: Double,
    val estimatedMinutes: Int,
    val isRealGpsCalculated: Boolean,
    val storeLatitude: Double? = null,
    val storeLongitude: Double? = null
)
