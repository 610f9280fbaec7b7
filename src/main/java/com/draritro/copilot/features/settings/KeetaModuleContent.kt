/*
 * Shows the delivery-app module toggles in the settings screen: a short hint text, then one card
 * per app. The caller supplies the Keeta and iFood MutableState holders and the SharedPreferences
 * instance, so a toggle here changes the same state the caller reads. The Keeta card's colors are
 * recomputed from moduleKeetaEnabledState on each recomposition. The iFood switch writes its state
 * first and then persists it, which keeps the screen and storage in step.
 */
package com.draritro.copilot.features.settings

import android.content.SharedPreferences
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draritro.copilot.core.theme.DarkBorderSubtle
import com.draritro.copilot.core.theme.DarkCard
import com.draritro.copilot.core.theme.DarkSurface
import com.draritro.copilot.core.theme.NeonGreen
import com.draritro.copilot.core.theme.TextSecondary

/**
 * Settings section listing delivery apps. Only the Keeta card reads moduleKeetaEnabledState, and
 * that state and prefs are handed unchanged to KeetaInfoContent; the iFood switch shows and saves
 * moduleIfoodEnabledState under the key the engine reads.
 */
internal class KeetaModuleContent(
    private val moduleKeetaEnabledState: MutableState<Boolean>,
    private val prefs: SharedPreferences,
    private val moduleIfoodEnabledState: MutableState<Boolean>,
) {
    /**
     * As an operator invoke, an instance is called like a function, e.g.
     * KeetaModuleContent(keetaState, prefs, ifoodState)(). It emits the hint, spacer and card
     * column straight into the caller's layout with no container of its own, so how they stack
     * depends on that caller.
     */
    @Composable
    operator fun invoke() {
                Text("Ative apenas os apps que você utiliza para fazer entregas. Quando desativado, o radar não monitora o aplicativo e poupa bateria.", fontSize = 11.sp, color = TextSecondary, lineHeight = 15.sp)
                Spacer(Modifier.height(12.dp))

                // Reading moduleKeetaEnabledState.value in the Keeta card's colors ties this
                // composition to it. When it flips, the card switches between a NeonGreen tint (8%
                // alpha fill, 50% alpha border) and the plain DarkCard/DarkBorderSubtle look the
                // other cards use.
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Keeta Card
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = if (moduleKeetaEnabledState.value) NeonGreen.copy(alpha = 0.08f) else DarkCard),
                        border = BorderStroke(1.dp, if (moduleKeetaEnabledState.value) NeonGreen.copy(alpha = 0.5f) else DarkBorderSubtle)
                    ) {
                        // The Keeta card's content comes entirely from KeetaInfoContent, whereas
                        // the Uber and iFood cards build their own padded Row inline.
                        KeetaInfoContent(moduleKeetaEnabledState, prefs)
                    }

                    // Uber Card
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = DarkCard),
                        border = BorderStroke(1.dp, DarkBorderSubtle)
                    ) {
                        // The weight(1f) on the text column takes all width left over in the Row,
                        // which pushes the switch to the card's right edge; the iFood row repeats
                        // this layout.
                        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text("Uber", fontWeight = FontWeight.Bold, fontSize = 14.sp)
                                Text("Motorista Parceiro", fontSize = 11.sp, color = TextSecondary)
                            }
                            Switch(
                                checked = false,
                                onCheckedChange = { },
                                colors = SwitchDefaults.colors(
                                    checkedThumbColor = Color.White,
                                    uncheckedThumbColor = Color.Gray,
                                    uncheckedTrackColor = DarkSurface
                                )
                            )
                        }
                    }

                    // iFood Card
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(containerColor = DarkCard),
                        border = BorderStroke(1.dp, DarkBorderSubtle)
                    ) {
                        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text("iFood", fontWeight = FontWeight.Bold, fontSize = 14.sp)
                                Text("iFood Entregas", fontSize = 11.sp, color = TextSecondary)
                            }
                            // The switch is controlled, so checked always mirrors
                            // moduleIfoodEnabledState.value, and the lambda must write that state
                            // or the switch would snap back on the next recomposition. For
                            // example, tapping it while off sets the state to true and the switch
                            // redraws as on. The same value is then queued for storage with
                            // apply(), which updates the preference in memory at once and writes
                            // it to disk in the background.
                            Switch(
                                checked = moduleIfoodEnabledState.value,
                                onCheckedChange = {
                                    moduleIfoodEnabledState.value = it
                                    prefs.edit().putBoolean("module_ifood_enabled", it).apply()
                                },
                                colors = SwitchDefaults.colors(
                                    checkedThumbColor = Color.White,
                                    uncheckedThumbColor = Color.Gray,
                                    uncheckedTrackColor = DarkSurface
                                )
                            )
                        }
                    }
                }
    }
}
