/*
 * Wraps the working-days content in a full-width card with a subtle 1dp border, used as one lazy
 * list item with a 14dp gap after it. All three constructor values go straight to
 * workingDaysCardContent; this class only lays out the frame.
 */
package com.draritro.copilot.features.financial

import android.content.Context

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.draritro.copilot.core.theme.DarkBorderSubtle
import com.draritro.copilot.core.theme.DarkSurface

import java.time.DayOfWeek

internal class WorkingDaysCardItem(
    private val workingDays: Set<DayOfWeek>,
    private val context: Context,
    private val refreshTrigger: MutableIntState,
) {

    @Composable
    operator fun LazyItemScope.invoke() {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .border(1.dp, DarkBorderSubtle, RoundedCornerShape(20.dp)),
            colors = CardDefaults.cardColors(containerColor = DarkSurface),
            content = { workingDaysCardContent(workingDays, context, refreshTrigger) },
        )
        Spacer(Modifier.height(14.dp))
    }
}
