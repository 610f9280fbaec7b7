/*
 * Lists every AppThemeMode as a clickable card drawn in that mode's own surface and primary
 * colors, and highlights the card whose id matches the shared int state. A click writes the mode's
 * id into that state, stores it in SharedPreferences under "app_theme_id" and shows a short toast.
 * The state is a MutableIntState read during composition, so the write makes Compose recompose and
 * move the highlight to the clicked card. The caller supplies the state, the preferences and the
 * context for the toast.
 */
package com.draritro.copilot.features.settings

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draritro.copilot.core.theme.AppThemeMode
import com.draritro.copilot.core.theme.DarkBorderSubtle
import com.draritro.copilot.core.theme.TextSecondary

internal class ThemeSelectionContent(
    private val selectedAppTheme: MutableIntState,
    private val prefs: SharedPreferences,
    private val context: Context
) {
    @Composable
    operator fun invoke() {
        Text(text = "Escolha o esquema de cores que melhor combina com seu estilo e pilotagem:", color = TextSecondary, fontSize = 11.sp, modifier = Modifier)
        Spacer(Modifier.height(10.0.dp))
        // Cards appear in the enum's declaration order.
        val themes = AppThemeMode.values()
        Column(modifier = Modifier, verticalArrangement = Arrangement.spacedBy(8.0.dp), horizontalAlignment = Alignment.Start) {
            for (mode in themes) {
                // Matching is by id, so if the stored id matches no mode, no card is highlighted.
                val isSelected = selectedAppTheme.intValue == mode.id
                // The selected theme gets a thicker border in its own primary color
                val borderColor = if (isSelected) mode.primary else DarkBorderSubtle
                // The clip comes before clickable, so the press ripple stays inside the same 12 dp
                // rounded shape as the border.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .border(if (isSelected) 2.dp else 1.dp, borderColor, RoundedCornerShape(12.dp))
                        .clickable {
                            // The state is set first so the UI updates at once; apply() updates
                            // the preferences in memory right away and writes them to disk in the
                            // background.
                            selectedAppTheme.intValue = mode.id
                            prefs.edit().putInt("app_theme_id", mode.id).apply()
                            // The toast shows on every click, including a click on the theme that
                            // is already selected.
                            Toast.makeText(context, "Tema '" + mode.title + "' ativado!", Toast.LENGTH_SHORT).show()
                        },
                    colors = CardDefaults.cardColors(containerColor = mode.surface)
                ) {
                    // The title is drawn in the mode's primary color on its surface color, so each
                    // card previews that theme's color pair.
                    Text(
                        text = mode.title,
                        modifier = Modifier.padding(12.dp),
                        color = mode.primary,
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                    )
                }
            }
        }
    }
}
