package com.draritro.copilot.features.map

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.size
import androidx.compose.ui.unit.dp

import com.draritro.copilot.core.theme.TextMuted

internal object ComposableSingletonsRestaurantReviewDialogKt1 {
    /**
     * The invoke operator lets callers use the object itself as a composable call. The icon is
     * 20.dp, larger than the 18.dp close icons elsewhere.
     */
    @Composable
    operator fun invoke() {
        Icon(
                    Icons.Default.Close,
                    contentDescription = "Fechar",
                    modifier = Modifier.size(20.dp),
                    tint = TextMuted
                )
    }
}
