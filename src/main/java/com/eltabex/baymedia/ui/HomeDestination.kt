/*
 * Wires the home screen's callbacks to navigation: four of them switch to a top-level tab through
 * goTab, and two push a detail route built from the chosen id.
 */
package com.eltabex.baymedia.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.eltabex.baymedia.ui.home.HomeScreen

class HomeDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Tab targets go through the goTab extension rather than navigate, so their back-stack
        // handling is decided there, while article and listing routes are pushed directly with
        // navigate.
        HomeScreen(
            onOpenRadio = { nav.goTab(Routes.RADIO) },
            onOpenTv = { nav.goTab(Routes.TV) },
            onOpenNews = { nav.goTab(Routes.NEWS) },
            onOpenDirectory = { nav.goTab(Routes.DIRECTORY) },
            onOpenArticle = { nav.navigate(Routes.article(it)) },
            onOpenListing = { nav.navigate(Routes.listing(it)) },
        )
    }
}
