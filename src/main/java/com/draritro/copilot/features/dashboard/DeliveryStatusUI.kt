package com.draritro.copilot.features.dashboard

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * How the hero card shows a stage of the live delivery.
 */
internal data class DeliveryStatusUI(
    val title: String,
    val subtitle: String,
    val badge: String,
    val color: Color,
    val icon: ImageVector
)
