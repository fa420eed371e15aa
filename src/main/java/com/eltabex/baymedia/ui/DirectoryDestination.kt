/*
 * Shows the directory screen with the current value of an integer state held by the caller, and
 * turns a chosen listing into navigation to that listing's route.
 */
package com.eltabex.baymedia.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.eltabex.baymedia.ui.directory.DirectoryScreen

class DirectoryDestination(
    private val nav: NavHostController,
    private val directorySearchTick: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Reading intValue here ties this composable to the state, so each change the caller makes
        // recomposes it and passes the new number to DirectoryScreen.
        DirectoryScreen(
            focusSearchTick = directorySearchTick.intValue,
            onOpenListing = { nav.navigate(Routes.listing(it)) },
        )
    }
}
