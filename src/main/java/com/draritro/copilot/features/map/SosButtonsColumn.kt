/*
 * Draws the two action buttons at the bottom of the SOS dialog and routes their clicks. The class
 * only stores the dialog's form states and the map screen's shared states and lists. Pressing Send
 * SOS closes the dialog and then calls triggerSos with all of them, plus the chosen category,
 * free-text details and WhatsApp flag. Cancel only closes the dialog. Small top-level helpers read
 * or set individual states so the click handler stays a flat argument list.
 */
package com.draritro.copilot.features.map

import android.content.Context
import android.content.SharedPreferences
import android.webkit.WebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp
import com.draritro.copilot.core.theme.RedDanger
import com.draritro.copilot.network.CourierMapItemDto
import com.draritro.copilot.network.RestaurantHotZoneDto
import kotlinx.coroutines.CoroutineScope

/**
 * Setting false hides the dialog; both buttons call this, and it is the only state either button
 * writes directly.
 */
private fun setSosDialogOpen(
    isSosDialogOpenState: MutableState<Boolean>,
    value: Boolean
) {
    isSosDialogOpenState.value = value
}
/**
 * These readers return the state's value at call time. Because they run inside onClick, a click
 * sends what the user last picked or typed, not what held when the button was composed.
 */
private fun readSosCategory(
    categoryState: MutableState<String>
): String = categoryState.value
/**
 * An empty string is passed through unchanged; nothing here checks that details were entered.
 */
private fun readSosCustomDetails(
    detailsState: MutableState<String>
): String = detailsState.value
/**
 * The flag is read per click, so each alert carries the WhatsApp choice current at that moment.
 */
private fun readShareWhatsAppOnSos(
    shareState: MutableState<Boolean>
): Boolean = shareState.value

/** Action buttons of the SOS dialog: send the alert or close the dialog. */
internal class SosButtonsColumn(
    private val isSosDialogOpenState: MutableState<Boolean>,
    private val selectedSosCategoryState: MutableState<String>,
    private val sosCustomDetailsState: MutableState<String>,
    private val shareWhatsAppOnSosState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val prefs: SharedPreferences,
    private val context: Context,
    private val myLatState: MutableState<Double>,
    private val myLngState: MutableState<Double>,
    private val isMySosActiveState: MutableState<Boolean>,
    private val myActiveSosCategoryState: MutableState<String>,
    private val myActiveSosDescriptionState: MutableState<String>,
    private val isGhostModeState: MutableState<Boolean>,
    private val couriers: SnapshotStateList<CourierMapItemDto>,
    private val hotZones: SnapshotStateList<RestaurantHotZoneDto>,
    private val isLoadingDataState: MutableState<Boolean>,
    private val webViewRefState: MutableState<WebView?>,
    private val notifiedSosIds: MutableSet<String>,
) {
    /**
     * Stacks the buttons full width, 8 dp apart, with Send SOS above Cancel.
     */
    @Composable
    fun invoke() {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The dialog flag is cleared before triggerSos is called, so the dialog closes on this
            // click regardless of what triggerSos then does. The remaining states and lists are
            // passed as the holders themselves, not copies of their values.
            Button(
                onClick = {
                    setSosDialogOpen(isSosDialogOpenState, false)
                    triggerSos(
                        scope = scope,
                        prefs = prefs,
                        context = context,
                        myLat = myLatState,
                        myLng = myLngState,
                        isMySosActive = isMySosActiveState,
                        myActiveSosCategory = myActiveSosCategoryState,
                        myActiveSosDescription = myActiveSosDescriptionState,
                        isGhostMode = isGhostModeState,
                        couriers = couriers,
                        hotZones = hotZones,
                        isLoadingData = isLoadingDataState,
                        webViewRef = webViewRefState,
                        notifiedSosIds = notifiedSosIds,
                        category = readSosCategory(selectedSosCategoryState),
                        description = readSosCustomDetails(sosCustomDetailsState),
                        shareWhatsApp = readShareWhatsAppOnSos(shareWhatsAppOnSosState)
                    )
                },
                modifier = Modifier.fillMaxWidth().height(44.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = RedDanger,
                    contentColor = Color.White
                ),
                content = { Text("Send SOS") }
            )
            // Cancel resets none of the category, details or WhatsApp states; they keep their last
            // values.
            TextButton(
                onClick = { setSosDialogOpen(isSosDialogOpenState, false) },
                modifier = Modifier.fillMaxWidth(),
                content = { Text("Cancel") }
            )
        }
    }
}
