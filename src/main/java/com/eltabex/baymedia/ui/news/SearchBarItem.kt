/*
 * Shows the search field as a lazy-list item: its text comes from the list state's query, each
 * edit and each submit goes to the view model, and the given focus requester lets callers move
 * focus into the field.
 */
package com.eltabex.baymedia.ui.news

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.eltabex.baymedia.data.Article
import com.eltabex.baymedia.ui.ListState
import com.eltabex.baymedia.ui.NewsViewModel
import com.eltabex.baymedia.ui.components.SearchField

/** Search field item of the news list. */
class SearchBarItem (
    private val vm: NewsViewModel,
    private val focus: FocusRequester,
    private val state: State<ListState<Article>>
) {
    @Composable
    fun LazyItemScope.Content() {
        val filters = state.value
        SearchField(
            query = filters.query,
            onQueryChange = remember(vm) { SetQueryFunction(vm) },
            placeholder = "Search articles, topics, events…",
            onSearch = remember(vm) { SubmitSearchFunction(vm) },             // submit the search through the view model
            modifier = Modifier.padding(16.dp),
            focusRequester = focus
        )
    }
}
