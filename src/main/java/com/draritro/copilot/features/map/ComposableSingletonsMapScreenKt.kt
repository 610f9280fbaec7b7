/*
 * Holds fixed pieces of map-screen UI (icons and labels) as stored composable lambdas, so each
 * slot reuses one instance instead of building a new lambda on every recomposition. Most values
 * take a RowScope receiver and so fit only row content slots, such as a button's content. Colours
 * come from the theme constants or fixed black and white. Values without a receiver fit any plain
 * composable slot.
 */
package com.draritro.copilot.features.map

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.draritro.copilot.core.theme.ElectricYellow
import com.draritro.copilot.core.theme.TextMuted

// Shared static composable slot contents for the map screen.
object ComposableSingletonsMapScreenKt {

    /**
     * The RowScope receiver sets this apart from the report dialog's receiverless closeIcon, even
     * though both draw the same 18.dp muted icon.
     */
    internal val closeIcon: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Fechar", modifier = Modifier.size(18.dp), tint = TextMuted)
    }

    /**
     * Color.Black is a fixed constant, so this label stays black whatever the theme's text colour
     * is.
     */
    internal val enterMotoboyModeLabel: @Composable RowScope.() -> Unit = {
        Text("Entrar no Motoboy Mode", fontWeight = FontWeight.ExtraBold, color = Color.Black, fontSize = 14.sp)
    }

    /**
     * The ColumnScope receiver limits this to column content slots. The report dialog's
     * wrongLocationHint has the same text without a receiver, so the two are not interchangeable.
     */
    internal val wrongLocationHint: @Composable ColumnScope.() -> Unit = {
        Text(
            "Ex: A pizzaria fica a 1km daqui, na Av. Principal nº 250, o pino atual caiu numa praça vazia...",
            color = TextMuted,
            fontSize = 12.sp
        )
    }

    /**
     * Same text, colour and size as the report dialog's cancelLabel, so a wording change here
     * should go there too.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancelar", color = TextMuted, fontSize = 13.sp)
    }

    internal val reviewHelpText: @Composable RowScope.() -> Unit = {
        Text(
            "Ajude outros entregadores informando os principais problemas operacionais deste local real do pedido.",
            color = TextMuted,
            fontSize = 12.sp,
            lineHeight = 16.sp
        )
    }

    /**
     * No fontSize is set, so the size comes from the surrounding text style.
     */
    internal val skipLabel: @Composable RowScope.() -> Unit = {
        Text("Pular", color = TextMuted, fontWeight = FontWeight.SemiBold)
    }

    internal val saveWarningsLabel: @Composable RowScope.() -> Unit = {
        Text("Salvar Avisos", color = Color.Black, fontWeight = FontWeight.ExtraBold)
    }

    /**
     * A tint of ElectricYellow at alpha 0.8f renders slightly dimmer than the theme colour itself.
     */
    internal val teachIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.MenuBook,
            contentDescription = "Ensinar",
            modifier = Modifier.size(12.dp),
            tint = ElectricYellow.copy(alpha = 0.8f)
        )
    }

    /**
     * A null contentDescription makes screen readers skip this icon, so any meaning has to come
     * from nearby text.
     */
    internal val historyIcon: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.History,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = TextMuted
        )
    }

    internal val savedPlacesLabel: @Composable RowScope.() -> Unit = {
        Text("Visualizar Locais Salvos na Rota", color = Color.White, fontWeight = FontWeight.Bold)
    }

    /**
     * This label has no receiver, so unlike the RowScope labels it fits any plain composable slot.
     */
    internal val closeLabel: @Composable () -> Unit = {
        Text("Fechar", color = TextMuted)
    }
}
