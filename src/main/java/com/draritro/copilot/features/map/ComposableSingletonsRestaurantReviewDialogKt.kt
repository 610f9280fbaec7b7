package com.draritro.copilot.features.map

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.draritro.copilot.core.theme.CyanAccent
import com.draritro.copilot.core.theme.NeonGreen
import com.draritro.copilot.core.theme.TextMuted
import com.draritro.copilot.core.theme.TextPrimary

// Shared static composable slot contents for the restaurant review dialog.
internal object ComposableSingletonsRestaurantReviewDialogKt {
    /**
     * The icon is 20.dp, larger than the 18.dp close icons elsewhere.
     */
    @Composable
    fun CloseIcon() {
        Icon(
                    Icons.Default.Close,
                    contentDescription = "Fechar",
                    modifier = Modifier.size(20.dp),
                    tint = TextMuted
                )
    }

    @Composable
    fun ConfirmedLocationBadge() {
        // Padding of 6.dp left and right and 2.dp top and bottom surrounds the 10.sp label. Any
        // background set by the caller extends by that much.
        Text(
                "Local Confirmado",
                modifier = Modifier
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                color = NeonGreen,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold
            )
    }

    @Composable
    fun RestaurantNameHint() {
        // The example text is muted at 13.sp, a step larger than the 12.sp hints.
        Text("Ex: McDonald's Tatuapé, Habib's...", color = TextMuted, fontSize = 13.sp)
    }

    @Composable
    fun StoreIcon() {
        // A null description means screen readers skip this icon. It is tinted CyanAccent, unlike
        // the muted icons.
        Icon(
                    Icons.Default.Storefront,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = CyanAccent
                )
    }

    @Composable
    fun DecreaseIcon() {
        // The description is needed because this button is icon-only. Size and tint match the
        // "Aumentar" icon, so the pair look alike.
        Icon(
                    Icons.Default.Remove,
                    contentDescription = "Diminuir",
                    modifier = Modifier.size(16.dp),
                    tint = TextPrimary
                )
    }

    @Composable
    fun IncreaseIcon() {
        // This counterpart to "Diminuir" keeps the same 16.dp size and TextPrimary tint so both
        // controls match.
        Icon(
                    Icons.Default.Add,
                    contentDescription = "Aumentar",
                    modifier = Modifier.size(16.dp),
                    tint = TextPrimary
                )
    }

    @Composable
    fun CommentHint() {
        // This follows the other hint texts, muted at 12.sp. The long example string wraps across
        // lines inside its container.
        Text(
            "Ex: Pedir para liberar no balcão de trás, estacionar no recuo para não tomar multa, atendente atencioso...",
            color = TextMuted,
            fontSize = 12.sp
        )
    }
}
