/*
 * Builds the per-index content of a lazy list of category chips. Tapping a chip writes its name
 * into the shared selectedCategory state. Each chip reads that state while composing, so the old
 * chip loses its highlight and the tapped one gains it.
 */
package com.draritro.copilot.features.vehicle

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draritro.copilot.core.theme.DarkBackground
import com.draritro.copilot.core.theme.DarkCard
import com.draritro.copilot.core.theme.NeonGreen
import com.draritro.copilot.core.theme.TextSecondary

/**
 * Selection uses exact, case-sensitive equality, so "Scooter" and "scooter" count as different
 * chips. index must lie within items.
 */
fun CategoryItemContent(
    items: List<String>,
    selectedCategory: MutableState<String>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val cat = items[index]
    val isSelected = selectedCategory.value == cat
    Box(
        modifier = Modifier.clip(RoundedCornerShape(16.dp)).background(if (isSelected) NeonGreen.copy(alpha = 0.2f) else DarkBackground).border(1.dp, if (isSelected) NeonGreen else DarkCard, RoundedCornerShape(16.dp)).clickable { selectedCategory.value = cat }.padding(horizontal = 12.dp, vertical = 6.dp)
    ) {
        // The selected chip's label turns green and bold, and the others stay normal.
        Text(
            cat, color = if (isSelected) NeonGreen else TextSecondary,
            fontSize = 11.sp, fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
        )
    }
}
