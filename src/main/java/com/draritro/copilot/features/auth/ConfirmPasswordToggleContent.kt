/*
 * Draws an icon button that flips a caller-owned Boolean state and picks its eye icon from that
 * same state.
 */
package com.draritro.copilot.features.auth

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.draritro.copilot.core.theme.TextSecondary

// Icon button that shows or hides the confirm-password field.
internal class ConfirmPasswordToggleContent(
  private val confirmPasswordVisibleState: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke() {
    // The lambda is kept across recompositions, so IconButton gets the same onClick instance every
    // time.
    val onToggle: () -> Unit = remember {
      {
        // Each click inverts the flag (false becomes true and back), and the write recomposes
        // anything that reads it.
        confirmPasswordVisibleState.value = confirmPasswordVisibleState.value.not()
      }
    }
    IconButton(
      onClick = onToggle,
    ) {
      // When the flag is true, the icon shows VisibilityOff, the action that hides the text again.
      // Reading the state here makes the icon update on each toggle.
      Icon(
        imageVector = if(confirmPasswordVisibleState.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
        contentDescription = null,
        tint = TextSecondary,
      )
    }
  }
}
