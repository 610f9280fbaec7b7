/*
 * Shows the radar status inside a row: a 7dp circular dot, a 5dp gap and a short uppercase label.
 * When isRadarPaused is true, the dot is AmberWarning and the label reads PAUSADO. Otherwise the
 * dot is NeonGreen and the label reads ATIVO. Changing the MutableState elsewhere recomposes this
 * content.
 */
package com.draritro.copilot

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.draritro.copilot.core.theme.AmberWarning
import com.draritro.copilot.core.theme.NeonGreen

internal class MainAppScaffoldStatusContent(
    private val isRadarPaused: MutableState<Boolean>
) {
    @Composable
    operator fun RowScope.invoke() {
        // The state is read once into a local, so the dot color and the label always come from the
        // same value within one composition pass.
        val paused = isRadarPaused.value
        Box(
            modifier = Modifier.size(7.dp).clip(CircleShape).background(
                if (paused) AmberWarning else NeonGreen
            )
        )

        Spacer(Modifier.width(5.dp))

        Text(
            text = if (paused) "PAUSADO" else "ATIVO",
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }

}
