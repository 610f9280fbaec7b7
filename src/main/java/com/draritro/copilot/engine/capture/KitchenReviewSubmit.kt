/*
 * Reports an observed kitchen wait at a store to the server as a review, turning the tag into a
 * fixed comment and logging any failure as a warning instead of throwing.
 */
package com.draritro.copilot.engine.capture

import android.util.Log
import com.draritro.copilot.network.ApiClient
import com.draritro.copilot.network.CreateRestaurantReviewRequest

internal suspend fun DeliveryAccessibilityService.submitKitchenReview(waitSecondsObserved: Int, tag: String, storeName: String) {
    try {
        // Integer division floors seconds to whole minutes, and the floor of 1 covers short or
        // negative waits: 59 s gives 1, 150 s gives 2, -30 s gives 1.
        val minutes = (waitSecondsObserved / 60).coerceAtLeast(1)
        val reviewText = when (tag) {
            "COZINHA_RAPIDA" -> "Cozinha rápida! Liberou no prazo."
            "COZINHA_ENROLA" -> "Cozinha lenta, demorou para liberar o pedido."
            else -> "Liberação dentro do normal"
        }
        val request = CreateRestaurantReviewRequest(
            restaurantName = storeName,
            waitingMinutesObserved = minutes,
            comment = reviewText,
            tags = listOf(tag)
        )
        ApiClient.api.createRestaurantReview(request)
        Log.i(TAG, "Avaliação relâmpago registrada para: $storeName")
    } catch (e: Exception) {
        Log.w(TAG, "Falha ao registrar avaliação de cozinha: ${e.message}")
    }
}
