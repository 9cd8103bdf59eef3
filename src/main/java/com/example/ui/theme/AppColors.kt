/*
 * Defines the app's colour palette as an immutable value type, plus an accessor object that reads
 * the palette currently provided through LocalAppColors. Composables call AppTheme.colors instead
 * of hard-coding colours, so providing a different AppColors restyles every reader.
 */
package com.example.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * The app's own palette, read through AppTheme.colors. The parameter order is the one the
 * positional DarkAppColors / LightAppColors in Color.kt follow.
 */
@Immutable
data class AppColors(
    val isDark: Boolean,
    val background: Color,
    val surface: Color,
    val surfaceVariant: Color,
    val cardBackground: Color,
    val cardBorder: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textMuted: Color,
    val primary: Color,
    val secondary: Color,
    val tertiary: Color,
    val accentPink: Color,
    val accentBlue: Color,
    val accentGreen: Color,
    val accentOrange: Color,
    val error: Color,
    val chipBackground: Color,
    val chipSelected: Color,
    val divider: Color,
    val inputBackground: Color,
    val inputBorder: Color,
    val searchBackground: Color,
    val dialogBackground: Color,
    val bottomBarBackground: Color,
    val bottomBarBorder: Color,
    val shadow: Color
)

/**
 * AppTheme holds no state of its own, and each read goes through the composition local.
 */
object AppTheme {
    val colors: AppColors
        /**
         * ReadOnlyComposable marks a getter that only reads composition locals and writes nothing
         * to the composition.
         */
        @androidx.compose.runtime.Composable
        @androidx.compose.runtime.ReadOnlyComposable
        get() = LocalAppColors.current
}
