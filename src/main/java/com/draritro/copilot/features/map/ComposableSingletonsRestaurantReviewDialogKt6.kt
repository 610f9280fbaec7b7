package com.draritro.copilot.features.map

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.draritro.copilot.core.theme.TextPrimary

internal object ComposableSingletonsRestaurantReviewDialogKt6 {
    @Composable
    operator fun invoke() {
        // This counterpart to "Diminuir" keeps the same 16.dp size and TextPrimary tint so both
        // controls match.
        Icon(
                    Icons.Default.Add,
                    contentDescription = "Aumentar",
                    modifier = Modifier.size(16.dp),
                    tint = TextPrimary
                )
    }
}
