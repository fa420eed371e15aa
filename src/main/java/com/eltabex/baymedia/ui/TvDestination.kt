/*
 * Renders the TV screen with a fullscreen flag kept in a MutableState supplied by the caller, so
 * the caller and this screen share the same flag.
 */
package com.eltabex.baymedia.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.eltabex.baymedia.ui.tv.TvScreen

class TvDestination(
    private val fullscreen: MutableState<Boolean>,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The toggle callback writes the requested value into the shared state, and the
        // recomposition that follows passes the updated flag back in.
        TvScreen(
            fullscreen = fullscreen.value,
            onToggleFullscreen = { fullscreen.value = it },
            onOpenArticle = { nav.navigate(Routes.article(it)) },
        )
    }
}
