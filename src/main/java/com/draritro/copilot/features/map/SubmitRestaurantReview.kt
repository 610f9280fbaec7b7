/*
 * Sends a restaurant review built from form state to the API and reports the outcome with toasts,
 * running both callbacks on success. The submitting flag is only ever cleared here, in a finally
 * block, whatever the outcome.
 */
package com.draritro.copilot.features.map

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.draritro.copilot.network.ApiClient
import com.draritro.copilot.network.CreateRestaurantReviewRequest

suspend fun submitRestaurantReview(context: Context, restaurantName: MutableState<String>, waitingMinutes: MutableIntState, comment: MutableState<String>, selectedTags: SnapshotStateList<String>, isSubmitting: MutableState<Boolean>, onDismiss: () -> Unit, onReviewSubmitted: () -> Unit) {
    try {
        try {
            // Text fields are trimmed, and toList copies the tags so later selection edits don't
            // alter the request.
            val request = CreateRestaurantReviewRequest(
                restaurantName = restaurantName.value.trim(),
                waitingMinutesObserved = waitingMinutes.intValue,
                comment = comment.value.trim(),
                tags = selectedTags.toList()
            )
            val response = ApiClient.api.createRestaurantReview(request)
            if (response.isSuccessful) {
                // Duration 0 is Toast.LENGTH_SHORT.
                Toast.makeText(context, "Avaliação registrada com sucesso!", 0).show()
                // onReviewSubmitted runs before onDismiss.
                onReviewSubmitted()
                onDismiss()
            } else {
                Toast.makeText(context, "Falha ao registrar: ${response.code()}", 0).show()
            }
        } catch (e: Exception) {
            Toast.makeText(context, "Erro de rede: ${e.message}", 0).show()
        }
    } finally {
        isSubmitting.value = false
    }
}
