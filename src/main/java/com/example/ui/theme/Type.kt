/*
 * Builds the app's text styles on the IranSans family. A FontFamily maps six weights to bundled
 * font resources, and a Material 3 Typography copies every default style with only the font family
 * replaced. Font sizes, line heights and letter spacing therefore stay those of Material's
 * defaults.
 */
package com.example.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.example.R

/**
 * Compose picks the face whose weight matches the requested FontWeight, so bold text uses
 * iransans_bold. A weight with no face listed here, such as SemiBold, falls back to the nearest
 * weight that is listed.
 */
val IranSans = FontFamily(
    Font(R.font.iransans_ultralight, FontWeight.ExtraLight),
    Font(R.font.iransans_light, FontWeight.Light),
    Font(R.font.iransans, FontWeight.Normal),
    Font(R.font.iransans_medium, FontWeight.Medium),
    Font(R.font.iransans_bold, FontWeight.Bold),
    Font(R.font.iransans_black, FontWeight.Black)
)

/**
 * These Material defaults are the source of every style copied below, and being private they are
 * used only in this file.
 */
private val Default = Typography()

// Material's default sizes, all in the Persian font
val Typography = Typography(
    displayLarge = Default.displayLarge.copy(fontFamily = IranSans),
    displayMedium = Default.displayMedium.copy(fontFamily = IranSans),
    displaySmall = Default.displaySmall.copy(fontFamily = IranSans),
    headlineLarge = Default.headlineLarge.copy(fontFamily = IranSans),
    headlineMedium = Default.headlineMedium.copy(fontFamily = IranSans),
    headlineSmall = Default.headlineSmall.copy(fontFamily = IranSans),
    titleLarge = Default.titleLarge.copy(fontFamily = IranSans),
    titleMedium = Default.titleMedium.copy(fontFamily = IranSans),
    titleSmall = Default.titleSmall.copy(fontFamily = IranSans),
    bodyLarge = Default.bodyLarge.copy(fontFamily = IranSans),
    bodyMedium = Default.bodyMedium.copy(fontFamily = IranSans),
    bodySmall = Default.bodySmall.copy(fontFamily = IranSans),
    labelLarge = Default.labelLarge.copy(fontFamily = IranSans),
    labelMedium = Default.labelMedium.copy(fontFamily = IranSans),
    labelSmall = Default.labelSmall.copy(fontFamily = IranSans)
)
