/*
 * Pairs a review tag code with its display label and Compose colour.
 */
package com.draritro.copilot.features.map

import androidx.compose.ui.graphics.Color

data class ReviewTagOption(
    val code: String,
    val label: String,
    val color: Color,
)
