/*
 * Bundles a route string with a display label and vector icon.
 */
package com.eltabex.baymedia.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

data class TabItem(val route: String, val label: String, val icon: ImageVector)
