package com.draritro.copilot.features.map

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.draritro.copilot.core.theme.NeonGreen

internal object ComposableSingletonsRestaurantReviewDialogKt2 {
    @Composable
    operator fun invoke() {
        // Padding of 6.dp left and right and 2.dp top and bottom surrounds the 10.sp label. Any
        // background set by the caller extends by that much.
        Text(
                "Local Confirmado",
                modifier = Modifier
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                color = NeonGreen,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold
            )
    }
}
