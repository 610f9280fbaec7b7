/*
 * Draws the row content of a terms button: a 16 dp cyan document icon, an 8 dp gap and a bold 12
 * sp label. The label only reads a caller-owned Boolean state and never sets it, so the owner
 * decides when the wording changes from the open-and-read text to the review text.
 */
package com.draritro.copilot.features.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draritro.copilot.core.theme.CyanAccent

// Content of the button that opens the terms; the label changes once they were opened.
internal class TermsButtonContent(
  private val hasOpenedTermsState: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke(rowScope: RowScope) {
    // A null contentDescription makes the icon decorative, so screen readers rely on the label
    // text.
    Icon(
      imageVector = Icons.Default.Description,
      contentDescription = null,
      modifier = Modifier.size(16.dp),
      tint = CyanAccent,
    )
    Spacer(modifier = Modifier.width(8.dp))
    // Reading the state during composition subscribes this Text, so when the flag is set to true
    // elsewhere, the label recomposes to the review wording.
    Text(text = if(hasOpenedTermsState.value) "Rever Termos de Uso & LGPD" else "Abrir e Ler Termos de Uso & LGPD", fontSize = 12.sp, fontWeight = FontWeight.Bold)
  }
}
