/*
 * Holds one past offer as display-ready strings plus an integer score.
 */
package com.draritro.copilot.features.dashboard

data class OfferHistoryItem(
    val id: String,
    val restaurant: String,
    val destination: String,
    val distance: String,
    val value: String,
    val time: String,
    val score: Int
)
