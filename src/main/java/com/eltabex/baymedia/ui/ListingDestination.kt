package com.eltabex.baymedia.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.eltabex.baymedia.ui.directory.ListingScreen

/** Listing detail destination. */
fun ListingDestination(nav: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry ->
    val id = entry.arguments?.getInt("id") ?: 0
    ListingScreen(id = id, onBack = { nav.popBackStack() })
}
