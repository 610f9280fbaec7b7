package com.draritro.copilot.features.dashboard

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private to this file, so only code in this file can create or read it.
 */
private data class DeliveryStatusUI(
    val title: String,
    val subtitle: String,
    val badge: String,
    val color: Color,
    val icon: ImageVector
)
