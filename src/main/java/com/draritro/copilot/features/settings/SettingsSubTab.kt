/*
 * Lists the settings screen's sub-tabs, each pairing a Portuguese display title with a Material
 * icon.
 */
package com.draritro.copilot.features.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.TwoWheeler
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Entries keep declaration order, so iterating them or relying on ordinals yields MOTO first and
 * HUD_SISTEMA last.
 */
enum class SettingsSubTab(val title: String, val icon: ImageVector) {
    MOTO("Minha Moto", Icons.Default.TwoWheeler),
    BLOQUEIOS("Bloqueios", Icons.Default.Block),
    REGRAS_IA("Metas", Icons.Default.Speed),
    HUD_SISTEMA("Avisos", Icons.Default.Dashboard)
}
