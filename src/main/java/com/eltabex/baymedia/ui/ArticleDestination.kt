/*
 * Renders the article screen for a back-stack entry, taking the article id from the entry's
 * arguments and popping the back stack when the screen asks to go back.
 */
package com.eltabex.baymedia.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.eltabex.baymedia.ui.news.ArticleScreen

class ArticleDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing arguments bundle gives 0, and Bundle.getInt also returns 0 when there is no
        // "id" key.
        val contentId = entry.arguments?.getInt("id") ?: 0
        ArticleScreen(
            id = contentId,
            onBack = { nav.popBackStack() },
        )
    }
}
