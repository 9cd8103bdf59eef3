/*
 * Turns a ThemeMode into a single dark or light decision and applies it in three places: the
 * Material colour scheme, the AppColors palette provided through LocalAppColors, and the system
 * bar icon style. All three come from the same isDark value, so they switch together.
 */
package com.example.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Maps the dark constants onto Material 3 roles in parallel with DarkAppColors, so a change made
 * to one palette does not carry over to the other.
 */
private val DarkColorScheme = darkColorScheme(
    primary = NeonPink,
    secondary = NeonBlue,
    tertiary = LightLavender,
    background = CosmicBlack,
    surface = DeepCinemaPurple,
    surfaceVariant = Color(0xFF241542),
    onBackground = SlateWhite,
    onSurface = SlateWhite,
    onSurfaceVariant = Color.White.copy(alpha = 0.7f), // Dimmed secondary text
    onPrimary = Color.White,
    onSecondary = CosmicBlack,
    onTertiary = Color.White,
    error = AlertRed,
    outline = Color.White.copy(alpha = 0.12f)
)

private val LightColorScheme = lightColorScheme(
    primary = LightPrimaryPink,
    secondary = LightSecondaryBlue,
    tertiary = LightAccentPurple,
    background = LightCanvasBg,
    surface = LightSurfaceBg,
    surfaceVariant = LightCardElevated,
    onBackground = LightTextPrimary,
    onSurface = LightTextPrimary,
    onSurfaceVariant = LightTextSecondary,
    onPrimary = Color.White,
    onSecondary = Color.White,
    onTertiary = Color.White,
    error = AlertRed,
    outline = LightBorder
)

@Composable
fun MyApplicationTheme(
    themeMode: ThemeMode = ThemeMode.LIGHT,
    dark: Boolean = false,
    content: @Composable () -> Unit
) {
    val systemDark = isSystemInDarkTheme()
    // For example, SYSTEM with the device in dark mode gives true, while DARK and LIGHT ignore the
    // device setting.
    val isDark = when (themeMode) {
        ThemeMode.SYSTEM -> systemDark
        ThemeMode.DARK -> true
        ThemeMode.LIGHT -> false
    }

    val appColors = if (isDark) DarkAppColors else LightAppColors

    val colorScheme = if (isDark) DarkColorScheme else LightColorScheme

    val view = LocalView.current
    // Previews run in edit mode without a real Activity window, so the bar update is skipped
    // there.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the bar style is re-applied
        // whenever isDark changes.
        SideEffect {
            // The cast gives null when the view's context is not an Activity, and then nothing is
            // changed.
            val window = (view.context as? Activity)?.window
            window?.let {
                val insetsController = WindowCompat.getInsetsController(it, view)
                // A light bar appearance means dark icons, so it is turned on only for the light
                // theme.
                insetsController.isAppearanceLightStatusBars = !isDark
                insetsController.isAppearanceLightNavigationBars = !isDark
            }
        }
    }

    // LocalAppColors is a static local, so switching palettes recomposes all content under this
    // provider.
    CompositionLocalProvider(LocalAppColors provides appColors) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = Typography,
            content = content
        )
    }
}
