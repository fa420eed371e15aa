/*
 * Builds the app's Material 3 theme from two font families, a type scale and a light color scheme.
 * The headline, title, body and label styles use the Jakarta family. Every color role draws from
 * BM except the white onPrimary and the error red. BayMediaTheme passes the scheme and type scale
 * to MaterialTheme, so composables inside its content read them through MaterialTheme.colorScheme
 * and MaterialTheme.typography. Only a light scheme exists, and nothing here switches on system
 * dark mode.
 */
package com.eltabex.baymedia.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import com.eltabex.baymedia.R

/**
 * Each Font entry maps a weight to a bundled resource. A style that asks for a weight with no
 * entry, such as Light, gets the nearest available face through Compose's font matching rather
 * than an exact one.
 */
val Jakarta = FontFamily(
    Font(R.font.jakarta_regular, FontWeight.Normal),
    Font(R.font.jakarta_medium, FontWeight.Medium),
    Font(R.font.jakarta_semibold, FontWeight.SemiBold),
    Font(R.font.jakarta_bold, FontWeight.Bold),
    Font(R.font.jakarta_extrabold, FontWeight.ExtraBold),
)
/**
 * ContentFont stops at Bold and has no ExtraBold face. None of the typography styles below use it,
 * so text that needs it must set this family explicitly.
 */
val ContentFont = FontFamily(
    Font(R.font.vazirmatn_regular, FontWeight.Normal),
    Font(R.font.vazirmatn_medium, FontWeight.Medium),
    Font(R.font.vazirmatn_semibold, FontWeight.SemiBold),
    Font(R.font.vazirmatn_bold, FontWeight.Bold),
)

// Type scale; display styles keep the Material defaults.
private val typography = Typography(
    headlineLarge = TextStyle(fontFamily = Jakarta, fontWeight = FontWeight.ExtraBold, fontSize = 26.sp, letterSpacing = (-0.015).em, lineHeight = 34.sp),
    headlineMedium = TextStyle(fontFamily = Jakarta, fontWeight = FontWeight.Bold, fontSize = 24.sp, letterSpacing = (-0.015).em, lineHeight = 32.sp),
    headlineSmall = TextStyle(fontFamily = Jakarta, fontWeight = FontWeight.Bold, fontSize = 20.sp, letterSpacing = (-0.01).em, lineHeight = 28.sp),
    titleLarge = TextStyle(fontFamily = Jakarta, fontWeight = FontWeight.Bold, fontSize = 20.sp, lineHeight = 28.sp),
    titleMedium = TextStyle(fontFamily = Jakarta, fontWeight = FontWeight.SemiBold, fontSize = 17.sp, lineHeight = 24.sp),
    titleSmall = TextStyle(fontFamily = Jakarta, fontWeight = FontWeight.SemiBold, fontSize = 15.sp, lineHeight = 22.sp),
    bodyLarge = TextStyle(fontFamily = Jakarta, fontWeight = FontWeight.Normal, fontSize = 16.sp, lineHeight = 24.sp),
    bodyMedium = TextStyle(fontFamily = Jakarta, fontWeight = FontWeight.Normal, fontSize = 14.sp, lineHeight = 20.sp),
    bodySmall = TextStyle(fontFamily = Jakarta, fontWeight = FontWeight.Normal, fontSize = 12.sp, letterSpacing = 0.01.em, lineHeight = 18.sp),
    labelLarge = TextStyle(fontFamily = Jakarta, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, letterSpacing = 0.01.em, lineHeight = 20.sp),
    labelMedium = TextStyle(fontFamily = Jakarta, fontWeight = FontWeight.SemiBold, fontSize = 12.sp, letterSpacing = 0.02.em, lineHeight = 16.sp),
    labelSmall = TextStyle(fontFamily = Jakarta, fontWeight = FontWeight.Bold, fontSize = 11.sp, letterSpacing = 0.04.em, lineHeight = 14.sp),
)

// Light color scheme built from the BM palette.
private val colors = lightColorScheme(
    primary = BM.Primary,
    onPrimary = Color.White,
    primaryContainer = BM.PrimaryTint,
    onPrimaryContainer = BM.Ink,
    secondary = BM.Lime,
    onSecondary = BM.Ink,
    secondaryContainer = BM.LimeTint,
    onSecondaryContainer = BM.LimeText,
    tertiary = BM.Ink,
    background = BM.Background,
    onBackground = BM.Ink,
    surface = BM.Surface,
    onSurface = BM.Ink,
    surfaceVariant = BM.PrimaryTint,
    onSurfaceVariant = BM.Muted,
    error = Color(0xFFBA1A1A),
    outline = BM.Outline,
    outlineVariant = BM.Divider,
    surfaceContainer = BM.Surface,
    surfaceContainerHigh = BM.Surface,
    surfaceContainerLow = BM.Background,
)

/**
 * Wrap screen content in this once near the root so text, buttons and surfaces inside pick up the
 * scheme and type scale. The display styles and the Material shapes stay at library defaults
 * because they are not passed here.
 */
@Composable
fun BayMediaTheme(content: @Composable () -> Unit) = MaterialTheme(
    colorScheme = colors,
    typography = typography,
    content = content,
)
