/*
 * Renders one restaurant review as a full-width outlined card inside a lazy list. The class holds
 * the review list and the shared screen states. invoke looks up the review at the given index and
 * passes it, together with those states, to ReviewCardContent. That result becomes the card body,
 * so the card itself only sets shape, colours and border.
 */
package com.draritro.copilot.features.map

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.draritro.copilot.core.theme.DarkBorderSubtle
import com.draritro.copilot.core.theme.DarkSurface
import com.draritro.copilot.network.CourierMapItemDto
import com.draritro.copilot.network.RestaurantHotZoneDto
import com.draritro.copilot.network.RestaurantReviewDto
import kotlinx.coroutines.CoroutineScope

/**
 * Item of the restaurant reviews list: one outlined card per review.
 */
internal class ReviewListItem(
    private val items: List<RestaurantReviewDto>,
    private val scope: CoroutineScope,
    private val selectedHotZoneState: MutableState<RestaurantHotZoneDto?>,
    private val isLoadingReviewsState: MutableState<Boolean>,
    private val restaurantSummaryState: MutableState<String?>,
    private val selectedCourierState: MutableState<CourierMapItemDto?>,
) {
    /**
     * Called once per lazy-list slot. index must lie within items, because items[index] throws
     * IndexOutOfBoundsException otherwise, so the list's item count has to come from this same
     * items list.
     */
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        val dto = items[index]
        // Each card receives the shared MutableState holders themselves rather than snapshots of
        // their current values.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            colors = CardDefaults.cardColors(containerColor = DarkSurface),
            border = BorderStroke(1.dp, DarkBorderSubtle),
            content = ReviewCardContent(
                dto = dto,
                scope = scope,
                selectedHotZone = selectedHotZoneState,
                isLoadingReviews = isLoadingReviewsState,
                restaurantSummary = restaurantSummaryState,
                selectedCourier = selectedCourierState
            )
        )
    }
}
