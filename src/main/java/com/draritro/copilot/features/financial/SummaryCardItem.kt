/*
 * Wraps the monthly summary content in a full-width card with a cyan-to-green gradient border,
 * used as one lazy list item followed by a 14dp gap. The summary and the dialog flag are only
 * passed through to summaryCardContent; this item reads neither itself.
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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp

import com.draritro.copilot.core.theme.CyanAccent
import com.draritro.copilot.core.theme.DarkSurface
import com.draritro.copilot.core.theme.NeonGreen

internal class SummaryCardItem(
    private val summary: MonthlyFinancialSummary,
    private val showEditTargetDialog: MutableState<Boolean>,
) {

    @Composable
    operator fun LazyItemScope.invoke() {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .border(
                    width = 1.5.dp,
                    brush = Brush.horizontalGradient(
                        colors = listOf(
                            CyanAccent.copy(alpha = 0.7f),
                            NeonGreen.copy(alpha = 0.7f),
                        ),
                    ),
                    shape = RoundedCornerShape(20.dp),
                ),
            colors = CardDefaults.cardColors(containerColor = DarkSurface),
            content = { summaryCardContent(summary, showEditTargetDialog) },
        )
        Spacer(Modifier.height(14.dp))
    }
}
