/*
 * Renders the terms-of-use acceptance card, made of a status badge, a button that marks the terms
 * as opened and requests the terms dialog, and a checkbox row that records acceptance. All four
 * pieces of state are MutableState objects passed in by the caller, so the card reads and writes
 * shared state rather than owning it. Any other composable that reads the same objects recomposes
 * when they change. Acceptance is gated by order: the button must set the opened flag before the
 * checkbox or the row can toggle acceptance. Until then, taps on the row set an error message and
 * request the dialog instead.
 */
package com.draritro.copilot.features.auth

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.draritro.copilot.core.theme.CyanAccent
import com.draritro.copilot.core.theme.NeonGreen
import com.draritro.copilot.core.theme.TextPrimary
import com.draritro.copilot.core.theme.TextSecondary

/**
 * Holds references to caller-owned states. Each MutableState must be the same instance the caller
 * reads elsewhere, otherwise changes made here, such as clearing the error, never reach it.
 */
internal class TermsCardContent(
    private val termsAcceptedState: MutableState<Boolean>,
    private val hasOpenedTermsState: MutableState<Boolean>,
    private val showTermsDialogState: MutableState<Boolean>,
    private val errorMessageState: MutableState<String?>
) {
    /**
     * Declared as an operator extension on ColumnScope, so it can only be called from inside a
     * Column's content, with that column scope as the receiver.
     */
    @Composable
    operator fun ColumnScope.invoke() {
                    // Delegating with by turns each read into state.value and each write into an
                    // assignment to state.value. Reads subscribe this composable to recomposition,
                    // and writes in the click handlers propagate to the caller.
                    var termsAccepted by termsAcceptedState
                    var hasOpenedTerms by hasOpenedTermsState
                    var showTermsDialog by showTermsDialogState
                    var errorMessage by errorMessageState

                    Column(
                        modifier = Modifier.padding(14.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Título do Card
                        val badgeBg = when {
                            // Every when in this card checks accepted, then opened, then neither.
                            // Accepted wins even when opened is false, so a caller that pre-sets
                            // termsAccepted goes straight to the green state.
                            termsAccepted -> NeonGreen.copy(alpha = 0.18f)
                            hasOpenedTerms -> CyanAccent.copy(alpha = 0.18f)
                            else -> Color(0xFFFFB300).copy(alpha = 0.18f)
                        }
                        // The badge background uses the same hue as the badge text at 18 percent
                        // alpha, so each of the three states keeps a matching pair of colors.
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .background(badgeBg)
                                .padding(horizontal = 8.dp, vertical = 4.dp),
                            contentAlignment = Alignment.TopStart
                        ) {
                            Text(
                                text = when {
                                    termsAccepted -> "✔ TERMOS ACEITOS"
                                    hasOpenedTerms -> "📄 TERMOS VISUALIZADOS"
                                    else -> "🔒 LEITURA OBRIGATÓRIA"
                                },
                                color = when {
                                    termsAccepted -> NeonGreen
                                    hasOpenedTerms -> CyanAccent
                                    else -> Color(0xFFFFB300)
                                },
                                fontSize = 10.5.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }

                        // The button below is the only place in this card where hasOpenedTerms
                        // becomes true. It also sets showTermsDialog, which this card never reads,
                        // so actually showing the dialog depends on whoever owns that state.
                        Spacer(Modifier.height(10.dp))

                        // Botão para abrir a tela de termos e travar/destravar
                        Button(
                            onClick = {
                                hasOpenedTerms = true
                                showTermsDialog = true
                            },
                            modifier = Modifier.fillMaxWidth().height(40.dp),
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = CyanAccent.copy(alpha = 0.15f),
                                contentColor = CyanAccent
                            ),
                            border = BorderStroke(1.dp, CyanAccent.copy(alpha = 0.45f)),
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
                        ) {
                            // Passes the state object itself rather than its current value, so
                            // TermsButtonContent works with the same opened flag. Here this is the
                            // Button's content scope.
                            TermsButtonContent(hasOpenedTermsState).invoke(this)
                        }

                        Spacer(Modifier.height(10.dp))

                        // Caixinha de aceite (linha inteira clicável)
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .clickable {
                                    // The whole row is clickable, so a tap on the label toggles
                                    // acceptance just like the checkbox. Once the terms are
                                    // opened, false becomes true and clears any error, while true
                                    // becomes false and leaves errorMessage untouched.
                                    if (hasOpenedTerms) {
                                        termsAccepted = !termsAccepted
                                        if (termsAccepted) errorMessage = null
                                    } else {
                                        // Until the terms are opened, a tap here shows a hint and
                                        // requests the dialog, but it does not set hasOpenedTerms.
                                        // The row therefore stays locked until the button itself
                                        // is pressed.
                                        errorMessage = "Abra os termos clicando no botão acima para liberar o aceite."
                                        showTermsDialog = true
                                    }
                                }
                                .padding(vertical = 2.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            // enabled follows hasOpenedTerms, so before the terms are opened the
                            // checkbox draws with the disabled colors below.
                            Checkbox(
                                checked = termsAccepted,
                                onCheckedChange = {
                                    if (hasOpenedTerms) {
                                        // Takes the new value from the checkbox instead of
                                        // negating the old one, which gives the same result as the
                                        // row handler. Only a true value clears the error.
                                        termsAccepted = it
                                        if (it) errorMessage = null
                                    } else {
                                        errorMessage = "Abra os termos clicando no botão acima para liberar o aceite."
                                        showTermsDialog = true
                                    }
                                },
                                modifier = Modifier.size(26.dp),
                                enabled = hasOpenedTerms,
                                colors = CheckboxDefaults.colors(
                                    checkedColor = NeonGreen,
                                    uncheckedColor = if (hasOpenedTerms) CyanAccent else TextSecondary,
                                    checkmarkColor = Color.Black,
                                    disabledCheckedColor = NeonGreen.copy(alpha = 0.5f),
                                    disabledUncheckedColor = TextSecondary.copy(alpha = 0.3f)
                                )
                            )

                            Spacer(Modifier.width(8.dp))

                            // weight(1f) gives the texts whatever width remains after the 26 dp
                            // checkbox and the 8 dp spacer, so the long label wraps instead of
                            // overflowing the row.
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                // The label dims to the secondary color while the terms are
                                // unopened, matching the disabled checkbox beside it.
                                Text(
                                    text = "Li e concordo com os Termos de Uso (EULA) e a Política de Privacidade (LGPD).",
                                    color = if (hasOpenedTerms) TextPrimary else TextSecondary,
                                    fontSize = 12.sp,
                                    lineHeight = 16.sp
                                )

                                Spacer(Modifier.height(4.dp))

                                // The hint uses the same three-state order as the badge. For
                                // example, a tap in the viewed state sets termsAccepted, so both
                                // the badge and this line switch to the accepted text in green.
                                Text(
                                    text = when {
                                        termsAccepted -> "✔ Termos e conformidade LGPD aceitos."
                                        hasOpenedTerms -> "👉 Toque na caixinha para confirmar seu aceite."
                                        else -> "🔒 Toque no botão acima para abrir e liberar o aceite."
                                    },
                                    color = when {
                                        termsAccepted -> NeonGreen
                                        hasOpenedTerms -> CyanAccent
                                        else -> Color(0xFFFFB300)
                                    },
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Medium,
                                    lineHeight = 15.sp
                                )
                            }
                        }
                    }

    }
}
