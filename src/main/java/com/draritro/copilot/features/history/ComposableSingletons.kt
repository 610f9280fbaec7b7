/*
 * Keeps a fixed set of small composable lambdas as fields of one object, so each lambda is built
 * once and the same instance is reused wherever it is passed as content. They draw refresh and
 * close icons, button labels for retrying, loading more or all, cancelling and closing, and a
 * muted example hint. Labels typed with a RowScope receiver fit row-shaped content slots such as
 * Material3 button content. The ones without a receiver fit plain composable slots.
 */
package com.draritro.copilot.features.history

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draritro.copilot.core.theme.CyanAccent
import com.draritro.copilot.core.theme.TextMuted
import com.draritro.copilot.core.theme.TextPrimary
import com.draritro.copilot.core.theme.TextSecondary

/**
 * Kotlin initializes an object's fields lazily on first access, so all eight lambdas are created
 * together the first time any is read.
 */
internal object ComposableSingletons {
  // ------------------------------------------------------------------------
  // CONSTANTES EM CACHE DE ÍCONES E COMPONENTES REUTILIZÁVEIS
  // ------------------------------------------------------------------------

  val refreshIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Refresh,
      contentDescription = "Atualizar",
      modifier = Modifier.size(22.dp),
      tint = CyanAccent
    )
  }

  /**
   * The RowScope receiver goes unused in the body; it is there only so the lambda's type matches a
   * row content slot.
   */
  val retryLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Tentar Novamente", fontSize = 12.sp)
  }

  /**
   * The "+15" is fixed text only; nothing here ties it to an actual page size.
   */
  val loadMoreLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Carregar Mais (+15)",
      fontSize = 12.sp,
      fontWeight = FontWeight.Bold
    )
  }

  val loadAllLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Carregar Todos",
      color = TextPrimary,
      fontSize = 12.sp,
      fontWeight = FontWeight.SemiBold
    )
  }

  val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Cancelar", color = TextSecondary)
  }

  /**
   * With no receiver, this muted 12sp hint fits any plain composable slot.
   */
  val neighborhoodHint: @Composable () -> Unit = {
    Text(text = "Ex: Jardim Lourdes, Bela Vista...", color = TextMuted, fontSize = 12.sp)
  }

  val closeLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Fechar",
      color = Color.Black,
      fontSize = 12.sp,
      fontWeight = FontWeight.Bold
    )
  }

  /**
   * Drawn at 18dp, smaller than the 22dp refresh icon, and tinted with the secondary text color
   * instead of the accent.
   */
  val closeIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, contentDescription = "Fechar", modifier = Modifier.size(18.dp), tint = TextSecondary)
  }
}
