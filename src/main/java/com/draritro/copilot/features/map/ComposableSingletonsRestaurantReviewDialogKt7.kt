package com.draritro.copilot.features.map

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.draritro.copilot.core.theme.TextMuted

internal object ComposableSingletonsRestaurantReviewDialogKt7 {
    @Composable
    operator fun invoke() {
        // This follows the other hint texts, muted at 12.sp. The long example string wraps across
        // lines inside its container.
        Text(
            "Ex: Pedir para liberar no balcão de trás, estacionar no recuo para não tomar multa, atendente atencioso...",
            color = TextMuted,
            fontSize = 12.sp
        )
    }
}
