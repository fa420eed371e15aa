package com.eltabex.baymedia.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.eltabex.baymedia.ui.news.NewsScreen

class FullscreenNewsDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Only the autoFocusSearch flag separates this route from NewsDestination; article links
        // navigate the same way.
        NewsScreen(
            autoFocusSearch = true,
            onOpenArticle = { nav.navigate(Routes.article(it)) },
        )
    }
}
