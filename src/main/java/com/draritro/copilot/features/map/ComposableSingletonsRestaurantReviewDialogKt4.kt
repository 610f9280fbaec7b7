package com.draritro.copilot.features.map

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.draritro.copilot.core.theme.CyanAccent

internal object ComposableSingletonsRestaurantReviewDialogKt4 {
    @Composable
    operator fun invoke() {
        // A null description means screen readers skip this icon. It is tinted CyanAccent, unlike
        // the muted icons.
        Icon(
                    Icons.Default.Storefront,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = CyanAccent
                )
    }
}
