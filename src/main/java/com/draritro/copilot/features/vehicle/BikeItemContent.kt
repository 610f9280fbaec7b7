/*
 * Builds the per-index content of a lazy list of bike presets: each call picks the preset at that
 * index, checks it against the current model and draws a clickable card that passes the preset to
 * onSelect. The lambda keeps no state, so the highlight moves only when the caller passes a new
 * currentModel.
 */
package com.draritro.copilot.features.vehicle

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draritro.copilot.core.theme.DarkBackground
import com.draritro.copilot.core.theme.DarkCard
import com.draritro.copilot.core.theme.NeonGreen
import com.draritro.copilot.core.theme.TextPrimary
import com.draritro.copilot.core.theme.TextSecondary

/**
 * index must lie within items, since items[index] is read with no bounds check. A preset matches
 * when currentModel contains its model, ignoring case; currentModel "Honda PCX 160" with model
 * "PCX 125" fails that test but still matches through the PCX rule.
 */
fun BikeItemContent(
    items: List<BikePreset>,
    currentModel: String,
    onSelect: (BikePreset) -> Unit
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val preset = items[index]
    // Any PCX variant counts as a match for a PCX model
    val isSelected = currentModel.contains(preset.model, ignoreCase = true) ||
        (preset.model.contains("PCX", ignoreCase = true) && currentModel.contains("PCX", ignoreCase = true))
    Card(
        modifier = Modifier.fillMaxWidth().clickable { onSelect(preset) }.border(1.dp, if (isSelected) NeonGreen else DarkCard, RoundedCornerShape(12.dp)),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = if (isSelected) NeonGreen.copy(alpha = 0.08f) else DarkBackground)
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The badge shows the first three letters of the brand in upper case, so "Honda"
            // becomes "HON"; a shorter brand is shown whole.
            Box(
                modifier = Modifier.size(42.dp).clip(RoundedCornerShape(10.dp)).background(if (isSelected) NeonGreen.copy(alpha = 0.2f) else DarkBackground),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    preset.brand.take(3).uppercase(),
                    color = if (isSelected) NeonGreen else TextSecondary,
                    fontSize = 11.sp, fontWeight = FontWeight.Bold
                )
            }
            // weight(1f) gives the name column the spare width, which pushes the spec text to the
            // row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(preset.model, color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text("${preset.brand} │ ${preset.category}", color = TextSecondary, fontSize = 11.sp)
            }
            // Zero or negative values are skipped, so cc 125 with hp 0 gives "125cc", and with
            // neither value the spec text is left out.
            val specParts = buildList {
                if (preset.cc > 0) add("${preset.cc}cc")
                if (preset.hp > 0) add("${preset.hp}HP")
            }
            if (specParts.isNotEmpty()) {
                Text(specParts.joinToString(" "), color = TextSecondary, fontSize = 11.sp)
            }
        }
    }
}
