/*
 * Defines the app's colour constants for dark and light modes and builds them into two AppColors
 * palettes, DarkAppColors and LightAppColors. The theme picks one of these and publishes it
 * through LocalAppColors alongside the Material colour scheme. Hex values are ARGB, so the top
 * byte is alpha.
 */
package com.example.ui.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// Dark mode colors
val CosmicBlack = Color(0xFF0D071A)
val DeepCinemaPurple = Color(0xFF1A0E30)
val NeonPink = Color(0xFFFF2A7A)
val NeonBlue = Color(0xFF00E5FF)
val LightLavender = Color(0xFFB08CFF)
val SlateWhite = Color(0xFFF5F2FA)
/**
 * Alpha byte 0x33 is 51 of 255, about 20% opaque, so this card tint lets the background show
 * through.
 */
val GlassCardColor = Color(0x33301B54)
val MutedPurple = Color(0xFF6B588D)
val AlertRed = Color(0xFFFF3B30)
val SuccessGreen = Color(0xFF34C759)

// Light mode colors
val LightCanvasBg = Color(0xFFF4F6F9)
val LightSurfaceBg = Color(0xFFFFFFFF) // Main surface pure white
val LightCardElevated = Color(0xFFFBFBFD)
val LightBorder = Color(0xFFE2E8F0)
val LightTextPrimary = Color(0xFF111827)
val LightTextSecondary = Color(0xFF4B5563)
val LightTextMuted = Color(0xFF9CA3AF)
val LightPrimaryPink = Color(0xFFE11D62)
val LightSecondaryBlue = Color(0xFF0284C7)
val LightAccentPurple = Color(0xFF7C3AED)
val LightChipBg = Color(0xFFEEF2F6)
val LightInputBg = Color(0xFFF8FAFC)

/**
 * Arguments are positional, so their order must match the AppColors constructor, and the leading
 * true marks this palette as dark. Several slots reuse white at low alphas (0.08f, 0.1f, 0.15f)
 * for faint tints over the dark background.
 */
val DarkAppColors = AppColors(
    true,
    CosmicBlack,
    DeepCinemaPurple,
    Color(0xFF241542),
    DeepCinemaPurple,
    Color.White.copy(alpha = 0.08f),
    Color.White,
    Color.White.copy(alpha = 0.7f),
    Color.White.copy(alpha = 0.45f),
    NeonPink,
    NeonBlue,
    LightLavender,
    NeonPink,
    NeonBlue,
    SuccessGreen,
    Color(0xFFFF9800),
    AlertRed,
    DeepCinemaPurple,
    NeonPink,
    Color.White.copy(alpha = 0.1f),
    CosmicBlack.copy(alpha = 0.6f),
    Color.White.copy(alpha = 0.15f),
    CosmicBlack.copy(alpha = 0.6f),
    DeepCinemaPurple,
    DeepCinemaPurple,
    Color.White.copy(alpha = 0.08f),
    Color.Transparent
)

/**
 * Uses the same slot order as DarkAppColors, with false first. The last value, Color(0x14000000),
 * is black at alpha 0x14 (20 of 255, about 8%), where the dark palette has Color.Transparent.
 */
val LightAppColors = AppColors(
    false,
    LightCanvasBg,
    LightSurfaceBg,
    LightCardElevated,
    LightSurfaceBg,
    LightBorder,
    LightTextPrimary,
    LightTextSecondary,
    LightTextMuted,
    LightPrimaryPink,
    LightSecondaryBlue,
    LightAccentPurple,
    LightPrimaryPink,
    LightSecondaryBlue,
    Color(0xFF16A34A),
    Color(0xFFEA580C),
    Color(0xFFDC2626),
    LightChipBg,
    LightPrimaryPink,
    LightBorder,
    LightInputBg,
    LightBorder,
    LightInputBg,
    LightSurfaceBg,
    LightSurfaceBg,
    LightBorder,
    Color(0x14000000)
)

// Falls back to the dark palette when no theme provides one
val LocalAppColors: ProvidableCompositionLocal<AppColors> = staticCompositionLocalOf { DarkAppColors }
