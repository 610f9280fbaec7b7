/*
 * Dismiss button for the close-app dialog; a click only sets the shared flag to false and leaves
 * the app running.
 */
package com.draritro.copilot.features.settings

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.draritro.copilot.core.theme.TextSecondary

@Composable
internal fun CloseAppTextButton(
    showCloseAppDialog: MutableState<Boolean>
) {
    // remember keeps one lambda across recompositions, bound to the state object passed on the
    // first composition.
    TextButton(
        onClick = remember {
            {
                showCloseAppDialog.value = false
            }
        }
    ) {
        Text("Manter Aberto", color = TextSecondary)
    }
}
