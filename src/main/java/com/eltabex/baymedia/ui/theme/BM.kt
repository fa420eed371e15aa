/*
 * Holds the fixed colors that Theme.kt maps into the Material light color scheme. Each value is a
 * plain Color constant, so changing one here changes every scheme role that refers to it.
 */
package com.eltabex.baymedia.ui.theme

import androidx.compose.ui.graphics.Color

// App color palette used by the theme.
object BM {
    // Primary
    val Primary = Color(0xFF0C5359)
    val PrimaryPressed = Color(0xFF093D42)
    val PrimaryDark = Color(0xFF003B3F)
    // Lime accents
    val Lime = Color(0xFF8BC34A)
    val LimeContainer = Color(0xFFB9F474)
    val LimeText = Color(0xFF33691E)
    val LimeTint = Color(0xFFEEF7ED)
    // Neutrals
    val Ink = Color(0xFF14282C)
    val Muted = Color(0xFF547175)
    val Background = Color(0xFFF4F8F8)
    val Surface = Color(0xFFFFFFFF)
    val PrimaryTint = Color(0xFFE3EFF0)
    val Outline = Color(0xFFD3E3E5)
    val Divider = Color(0xFFEEF3F4)
    // Status
    val Live = Color(0xFFD93025)
    val LiveTint = Color(0xFFFDECEA)
    val Star = Color(0xFFF2A900)
}
