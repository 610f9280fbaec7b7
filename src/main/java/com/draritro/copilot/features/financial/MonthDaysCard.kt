/*
 * Wraps a month's list of days in a bordered, rounded card as one lazy-list item, followed by
 * fixed spacing before the next item.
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
import androidx.compose.ui.unit.dp
import com.draritro.copilot.core.theme.DarkBorderSubtle
import com.draritro.copilot.core.theme.DarkSurface
import java.time.YearMonth

@Composable
fun LazyItemScope.MonthDaysCard(
    monthDays: List<DayFinancialStatus>,
    currentMonth: MutableState<YearMonth>,
    showDayEarningsDialog: MutableState<DayFinancialStatus?>
) {
    // The clip and the border use the same 20dp shape, so the outline follows the clipped corners.
    Card(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).border(1.dp, DarkBorderSubtle, RoundedCornerShape(20.dp)),
        colors = CardDefaults.cardColors(containerColor = DarkSurface)
    ) {
        // The day list, the displayed month and the day-earnings dialog state are passed straight
        // through, so the content shares them with its caller.
        MonthDaysContent(monthDays, currentMonth, showDayEarningsDialog)
    }
    Spacer(modifier = Modifier.height(20.dp))
}
