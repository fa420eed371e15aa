/*
 * Immutable description of one offered service: text, included items, link and icon.
 */
package com.eltabex.baymedia.ui.home

import androidx.compose.ui.graphics.vector.ImageVector

data class PjService(
    val title: String,
    val tagline: String,
    val description: String,
    val includes: List<String>,
    val url: String,
    val icon: ImageVector,
)
