/*
 * Renders a month selector row for a lazy list. Two icon buttons step a caller-owned YearMonth
 * state back or forward by one month. The centre shows that month's full name in Brazilian
 * Portuguese with its year, above a fixed subtitle. Writing the shared state recomposes every
 * composable that reads it, this row included.
 */
package com.draritro.copilot.features.financial

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.draritro.copilot.core.theme.DarkBorderSubtle
import com.draritro.copilot.core.theme.DarkSurface
import com.draritro.copilot.core.theme.TextPrimary
import com.draritro.copilot.core.theme.TextSecondary

import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale

/**
 * Holds no state of its own; the current month lives in the caller, so several items can read the
 * same selection.
 */
internal class MonthNavigationItem(
    private val currentMonth: MutableState<YearMonth>,
) {

    @Composable
    operator fun LazyItemScope.invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(DarkSurface)
                .border(1.dp, DarkBorderSubtle, RoundedCornerShape(16.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(
                onClick = { currentMonth.value = currentMonth.value.minusMonths(1) },
                modifier = Modifier.size(36.dp),
            ) {
                previousMonthIcon()
            }

            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The first character is uppercased so a lowercase month name such as março
                // displays as Março.
                val displayName = currentMonth.value.month.getDisplayName(
                    TextStyle.FULL,
                    Locale("pt", "BR"),
                ).replaceFirstChar { it.uppercase() }
                Text(
                    text = "$displayName ${currentMonth.value.year}",
                    color = TextPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Black,
                )
                Text(
                    text = "Gestão & Projeção Financeira",
                    color = TextSecondary,
                    fontSize = 11.sp,
                )
            }

            IconButton(
                onClick = { currentMonth.value = currentMonth.value.plusMonths(1) },
                modifier = Modifier.size(36.dp),
            ) {
                nextMonthIcon()
            }
        }
        Spacer(Modifier.height(14.dp))
    }
}
