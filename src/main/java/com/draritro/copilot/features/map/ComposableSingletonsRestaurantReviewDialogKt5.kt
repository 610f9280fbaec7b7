package com.draritro.copilot.features.map

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.draritro.copilot.core.theme.TextPrimary

internal object ComposableSingletonsRestaurantReviewDialogKt5 {
    @Composable
    operator fun invoke() {
        // The description is needed because this button is icon-only. Size and tint match the
        // "Aumentar" icon, so the pair look alike.
        Icon(
                    Icons.Default.Remove,
                    contentDescription = "Diminuir",
                    modifier = Modifier.size(16.dp),
                    tint = TextPrimary
                )
    }
}
