/*
 * Draws the inside of the review submit button from a shared submitting flag: while it is true a
 * small spinner fills the button, otherwise a send icon and the "Publicar" label sit side by side.
 */
package com.draritro.copilot.features.map

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draritro.copilot.core.theme.DarkBackground

@Composable
internal fun RowScope.ReviewSubmitButtonContent(isSubmitting: MutableState<Boolean>) {
    // Reading the value during composition makes this content recompose whenever the caller flips
    // the flag, which swaps spinner and label.
    if (isSubmitting.value) {
        CircularProgressIndicator(
            modifier    = Modifier.size(18.dp),
            color       = DarkBackground,
            strokeWidth = 2.dp
        )
    } else {
        Icon(
            Icons.Filled.Send, null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text("Publicar", fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}
