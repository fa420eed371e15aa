package com.eltabex.baymedia.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.eltabex.baymedia.ui.news.NewsScreen

class NewsDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Same screen as FullscreenNewsDestination; the only difference is autoFocusSearch being
        // false on this route.
        NewsScreen(
            autoFocusSearch = false,
            onOpenArticle = { nav.navigate(Routes.article(it)) },
        )
    }
}
