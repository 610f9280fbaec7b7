/*
 * Shows the block dialog's example hint, chosen from the current block type: type 1 gets a
 * restaurant example, and any other type gets a neighborhood example.
 */
package com.draritro.copilot.features.dashboard

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.draritro.copilot.core.theme.TextMuted

internal class EditBlockHintText(private val editBlockType: MutableState<Int>) {
    @Composable
    operator fun invoke() {
        Text(
            text = if (editBlockType.value == 1) "Ex: Habib's Centro" else "Ex: Jardim Lourdes, Pinheiros...",
            color = TextMuted, fontSize = 12.sp
        )
    }
}
