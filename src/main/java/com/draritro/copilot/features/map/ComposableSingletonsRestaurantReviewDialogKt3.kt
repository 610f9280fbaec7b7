package com.draritro.copilot.features.map

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.draritro.copilot.core.theme.TextMuted

internal object ComposableSingletonsRestaurantReviewDialogKt3 {
    @Composable
    operator fun invoke() {
        // The example text is muted at 13.sp, a step larger than the 12.sp hints.
        Text("Ex: McDonald's Tatuapé, Habib's...", color = TextMuted, fontSize = 13.sp)
    }
}
