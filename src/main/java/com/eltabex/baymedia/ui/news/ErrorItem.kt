/*
 * Shows the list state's error as a lazy-list item, with a retry action that reloads through the
 * view model.
 */
package com.eltabex.baymedia.ui.news

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.eltabex.baymedia.data.Article
import com.eltabex.baymedia.ui.ListState
import com.eltabex.baymedia.ui.NewsViewModel
import com.eltabex.baymedia.ui.components.ErrorState

class ErrorItem (
    private val vm: NewsViewModel,
    private val state: State<ListState<Article>>
) {
    @Composable
    fun LazyItemScope.Content() {
        val filters = state.value
        // The !! throws if error is null, so this item must only be placed while the state holds
        // an error.
        val error = filters.error!!
        ErrorState(error, remember(vm) { ReloadFunction(vm) })
    }
}
