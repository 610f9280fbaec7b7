/*
 * Renders the inner content of the report dialog's submit button, swapping a small spinner and a
 * sending label for a send icon and the submit label according to the shared submitting flag.
 */
package com.draritro.copilot.features.settings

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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * As a RowScope extension it is placed inside a Row-based slot such as a Button's content, and
 * reading isSubmitting.value makes it recompose whenever the flag changes.
 */
@Composable
internal fun RowScope.SubmitButtonContent(isSubmitting: MutableState<Boolean>) {
    // The flag is true only while submitReport runs, since its finally block sets it back to
    // false.
    if (isSubmitting.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = Color.Black,
            strokeWidth = 2.dp
        )
        Spacer(Modifier.width(8.dp))
        Text("Enviando...", fontSize = 12.sp, fontWeight = FontWeight.Bold)
    } else {
        // The icon has no content description because the label text beside it already names the
        // action.
        Icon(
            imageVector = Icons.Default.Send,
            contentDescription = null,
            modifier = Modifier.size(15.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text("Enviar Relato", fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}
