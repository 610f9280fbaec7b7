/*
 * Shows the target status as a full-width card whose border and background tint both follow
 * summary.isTargetAchieved, then adds a 14dp gap below it as a lazy list item. The card body comes
 * from targetStatusCardContent, which receives the same summary.
 */
package com.draritro.copilot.features.financial

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.draritro.copilot.core.theme.AmberWarning
import com.draritro.copilot.core.theme.NeonGreen

internal class TargetStatusCardItem(
    private val summary: MonthlyFinancialSummary,
) {

    @Composable
    operator fun LazyItemScope.invoke() {
        // Clip and border share the 20dp radius so the coloured outline traces the clipped
        // corners.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .border(
                    1.dp,
                    if (summary.isTargetAchieved)
                        NeonGreen.copy(alpha = 0.5f)
                    else
                        AmberWarning.copy(alpha = 0.5f),
                    RoundedCornerShape(20.dp),
                ),
            colors = CardDefaults.cardColors(
                // Dark green tint when the target is reached, dark amber tint otherwise
                containerColor = if (summary.isTargetAchieved)
                    Color(0xFF0F261C)
                else
                    Color(0xFF1F1B12),
            ),
            content = { targetStatusCardContent(summary) },
        )
        Spacer(Modifier.height(14.dp))
    }
}
