/*
 * Renders, as part of a lazy-list item, a full-width green button that starts PIX generation for
 * the chosen plan, then a centered row with a shield icon and a muted note, then bottom spacing.
 * The button keeps no state of its own. On each click it passes every MutableState it received,
 * unchanged, to generatePix, so the caller owns those holders and sees any change made to them.
 */
package com.draritro.copilot.features.account

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draritro.copilot.core.theme.NeonGreen
import com.draritro.copilot.core.theme.TextMuted
import com.draritro.copilot.network.PixPaymentResultDto
import com.draritro.copilot.network.SubscriptionStatusDto
import kotlinx.coroutines.CoroutineScope

/**
 * As an extension on LazyItemScope, this can only be called inside a lazy list item block, and it
 * emits the button, spacers and row as siblings in that item's content.
 */
@Composable
internal fun LazyItemScope.AccountScreenPixButton(
    selectedPlan: PlanType,
    coroutineScope: CoroutineScope,
    showPixModal: MutableState<Boolean>,
    isGeneratingPix: MutableState<Boolean>,
    pixResult: MutableState<PixPaymentResultDto?>,
    pixErrorMessage: MutableState<String?>,
    isPaymentApproved: MutableState<Boolean>,
    isCheckingPayment: MutableState<Boolean>,
    userEmail: String,
    userName: String,
    context: Context,
    subStatus: MutableState<SubscriptionStatusDto?>
) {
    // --- Generate PIX Button ---
    Button(
        onClick = {
            generatePix(
                coroutineScope, showPixModal, isGeneratingPix, 
                pixResult, pixErrorMessage, isPaymentApproved, 
                isCheckingPayment, userEmail, userName, 
                context, subStatus, selectedPlan
            )
        },
        modifier = Modifier.fillMaxWidth().height(52.dp),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = NeonGreen)
    ) {
        // Of this function's parameters, only selectedPlan reaches the label.
        AccountScreenPixButtonLabel(selectedPlan)
    }

    // Small gap so the note row does not touch the button.
    Spacer(modifier = Modifier.height(8.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        // With contentDescription set to null, accessibility services skip the icon and read only
        // the text next to it.
        Icon(
            imageVector = Icons.Default.Security,
            contentDescription = null,
            tint = TextMuted,
            modifier = Modifier.size(14.dp)
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            "Liberação instantânea assim que o PIX for pago",
            color = TextMuted,
            fontSize = 11.sp
        )
    }
    // This 24dp gap separates the group from the list content that follows.
    Spacer(modifier = Modifier.height(24.dp))
}
