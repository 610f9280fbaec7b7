/*
 * Supplies the app's Compose theme. DeliveryCopilotTheme resolves an AppThemeMode from an integer
 * id, builds a dark Material 3 color scheme from it and publishes the mode through LocalAppTheme.
 * The composable getters below read that local when they are called, so their colors and gradients
 * follow the mode set by the nearest provider. Outside any provider, they fall back to
 * CYBER_EMERALD. Text and accent colors are fixed constants that stay the same in every mode.
 */
package com.draritro.copilot.core.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.draritro.copilot.R

/**
 * A static local makes a new mode recompose all content under the provider, not only the readers
 * of the value.
 */
val LocalAppTheme: ProvidableCompositionLocal<AppThemeMode> = staticCompositionLocalOf { AppThemeMode.CYBER_EMERALD }

val appColors: AppThemeMode
    @Composable get() = LocalAppTheme.current

val currentPrimary: Color
    @Composable get() = LocalAppTheme.current.primary
val currentSecondary: Color
    @Composable get() = LocalAppTheme.current.secondary
val currentBackground: Color
    @Composable get() = LocalAppTheme.current.background
val currentSurface: Color
    @Composable get() = LocalAppTheme.current.surface
val currentCard: Color
    @Composable get() = LocalAppTheme.current.card
val currentBorderSubtle: Color
    @Composable get() = LocalAppTheme.current.borderSubtle

/**
 * These are aliases onto mode slots. NeonMint and CyanAccent both resolve to secondary, and
 * DarkBorder and DarkBorderSubtle both resolve to borderSubtle, so each pair always yields the
 * same color.
 */
val NeonGreen: Color
    @Composable get() = LocalAppTheme.current.primary
val NeonMint: Color
    @Composable get() = LocalAppTheme.current.secondary
val CyanAccent: Color
    @Composable get() = LocalAppTheme.current.secondary
val DarkBackground: Color
    @Composable get() = LocalAppTheme.current.background
val DarkSurface: Color
    @Composable get() = LocalAppTheme.current.surface
val DarkCard: Color
    @Composable get() = LocalAppTheme.current.card
val DarkCardElevated: Color
    @Composable get() = LocalAppTheme.current.cardElevated
val DarkBorder: Color
    @Composable get() = LocalAppTheme.current.borderSubtle
val DarkBorderSubtle: Color
    @Composable get() = LocalAppTheme.current.borderSubtle

/**
 * These values are the same in every mode, and TextPrimary also feeds onBackground and onSurface
 * in the color scheme.
 */
val TextPrimary = Color(0xFFF8FAFC)
val TextSecondary = Color(0xFF94A3B8)
val TextMuted = Color(0xFF64748B)

// ── Accent Colors ───────────────────────────────────────────
val AmberWarning = Color(0xFFF59E0B)
val AmberDark = Color(0xFF452200)
val RedDanger = Color(0xFFEF4444)
val RedDark = Color(0xFF450A0A)
val PurpleAccent = Color(0xFF8B5CF6)
val PurpleDark = Color(0xFF2E1065)
val GreenSuccess = Color(0xFF22C55E)
val ElectricYellow = Color(0xFFFACC15)
val DarkSurfaceVariant = Color(0xFF1E293B)
val TextSecondaryLight = Color(0xFFCBD5E1)

// ── Fonts ───────────────────────────────────────────────────
val JetBrainsMonoFamily = FontFamily(Font(R.font.jetbrains_mono))

// ── Gradients ───────────────────────────────────────────────
val NeonGradient: Brush
    /**
     * The brush is rebuilt on each read and runs left to right from the current primary to the
     * current secondary.
     */
    @Composable get() = Brush.horizontalGradient(
        colors = listOf(LocalAppTheme.current.primary, LocalAppTheme.current.secondary)
    )
val DangerGradient: Brush
    /**
     * It uses only fixed colors, so it looks the same under every mode.
     */
    @Composable get() = Brush.horizontalGradient(
        colors = listOf(RedDanger, AmberWarning)
    )
val CardGlassGradient: Brush
    /**
     * It fades from elevated card at 80% alpha to surface at 95% alpha, so content behind shows
     * through slightly.
     */
    @Composable get() = Brush.verticalGradient(
        colors = listOf(
            LocalAppTheme.current.cardElevated.copy(alpha = 0.8f),
            LocalAppTheme.current.surface.copy(alpha = 0.95f)
        )
    )
val HeroRadarGradient: Brush
    @Composable get() = Brush.verticalGradient(
        colors = listOf(LocalAppTheme.current.surface, LocalAppTheme.current.background)
    )

@Composable
fun DeliveryCopilotTheme(themeId: Int = 1, content: @Composable () -> Unit) {
    val selectedMode = AppThemeMode.fromId(themeId)
    // Any color slot not set here keeps the Material dark default.
    val dynamicColorScheme = darkColorScheme(
        primary          = selectedMode.primary,
        onPrimary        = Color.Black,
        secondary        = selectedMode.secondary,
        background       = selectedMode.background,
        onBackground     = TextPrimary,
        surface          = selectedMode.surface,
        onSurface        = TextPrimary,
    )
    // The mode is provided outside MaterialTheme, so content can read both the custom local and
    // the Material scheme.
    CompositionLocalProvider(LocalAppTheme provides selectedMode) {
        MaterialTheme(
            colorScheme = dynamicColorScheme,
            content = content,
        )
    }
}
