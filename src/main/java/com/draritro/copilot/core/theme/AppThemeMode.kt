/*
 * Defines the app's four fixed color palettes as enum entries. Each entry carries a numeric id, a
 * display title and subtitle, and seven colors: primary, secondary, background, surface, card,
 * elevated card and subtle border. Only TRUE_AMOLED_BLACK sets previewEmoji; the other entries
 * keep the empty default. Code that stores a theme as its integer id turns it back into an entry
 * through fromId. Ids run 1 to 4 and are distinct, so a lookup matches at most one entry.
 */
package com.draritro.copilot.core.theme

import androidx.compose.ui.graphics.Color

/**
 * ============================================================
 * ⚙️ Contrato das 4 Identidades Visuais de Celular (Layouts)
 * ============================================================
 */
enum class AppThemeMode(
    val id: Int,
    val title: String,
    val subtitle: String,
    val primary: Color,
    val secondary: Color,
    val background: Color,
    val surface: Color,
    val card: Color,
    val cardElevated: Color,
    val borderSubtle: Color,
    val previewEmoji: String = ""
) {
    /**
     * 🟢 THEME 1: CYBER EMERALD (Padrão)
     */
    CYBER_EMERALD(
        id = 1,
        title = "Cyber Emerald",
        subtitle = "Verde Neon & Ciano (Padrão)",
        primary = Color(0xFF00E676),    // Verde Neon
        secondary = Color(0xFF00E5FF),  // Ciano Neon Vibrante
        background = Color(0xFF0A0D12),
        surface = Color(0xFF131A22),
        card = Color(0xFF1A232E),
        cardElevated = Color(0xFF222D3B),
        borderSubtle = Color(0xFF1E2835)
    ),

    /**
     * 🔵 THEME 2: ELECTRIC COBALT (Cockpit Pro)
     */
    ELECTRIC_COBALT(
        id = 2,
        title = "Electric Cobalt",
        subtitle = "Azul Elétrico & Ice Sky (Cockpit Pro)",
        primary = Color(0xFF38BDF8),    // Azul Céu Elétrico
        secondary = Color(0xFF60A5FA),  // Azul Vibrante Luminoso
        background = Color(0xFF070B14), // Azul Naval Profundo
        surface = Color(0xFF0F172A),
        card = Color(0xFF1E293B),
        cardElevated = Color(0xFF334155),
        borderSubtle = Color(0xFF1E293B)
    ),

    /**
     * 🟠 THEME 3: MAGMA EMBER (Alta Visibilidade)
     */
    MAGMA_EMBER(
        id = 3,
        title = "Magma Ember",
        subtitle = "Laranja Magma & Âmbar Solar (Alta Visibilidade)",
        primary = Color(0xFFFF5722),    // Laranja Magma
        secondary = Color(0xFFFFB300),  // Âmbar Solar
        background = Color(0xFF0C0806),
        surface = Color(0xFF17100B),
        card = Color(0xFF231812),
        cardElevated = Color(0xFF30221A),
        borderSubtle = Color(0xFF3A2920)
    ),

    /**
     * ⚫ THEME 4: TRUE AMOLED BLACK (Economia de Bateria OLED)
     * Fundo preto total #000000.
     */
    TRUE_AMOLED_BLACK(
        id = 4,
        title = "True AMOLED Black",
        subtitle = "Preto absoluto #000000 (Economia máxima de bateria OLED)",
        primary = Color(0xFF00E676),
        secondary = Color(0xFF00E5FF),
        background = Color(0xFF000000),
        surface = Color(0xFF080808),
        card = Color(0xFF101010),
        cardElevated = Color(0xFF181818),
        borderSubtle = Color(0xFF242424),
        previewEmoji = "⚫"
    );

    /**
     * Holds the id-to-entry lookup, so callers reach it as AppThemeMode.fromId without an
     * instance.
     */
    companion object {
        /**
         * Never returns null and never throws: any id outside 1..4, such as 0 or 7, yields
         * CYBER_EMERALD.
         */
        fun fromId(id: Int): AppThemeMode {
            // values() builds a new array on each call, and find scans it in declaration order,
            // returning the first entry whose id matches.
            return values().find { it.id == id } ?: CYBER_EMERALD
        }
    }
}
