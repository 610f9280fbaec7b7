/*
 * Holds one immutable snapshot of today's offer counts, potential and real earnings, value per
 * kilometre and quality percentage, together with the recent offer history entries.
 */
package com.draritro.copilot.engine.telemetry

import com.draritro.copilot.features.dashboard.OfferHistoryItem

data class LocalDashboardTelemetry(
    val totalAnalyzedToday: Int,
    val goodOffersToday: Int,
    val badOffersToday: Int,
    val warningOffersToday: Int,
    val potentialEarningsToday: Double,
    val realEarningsToday: Double,
    val completedDeliveriesCount: Int,
    val averageValuePerKmToday: Double,
    val qualityPercentage: Int,
    val recentOffers: List<OfferHistoryItem>
)
