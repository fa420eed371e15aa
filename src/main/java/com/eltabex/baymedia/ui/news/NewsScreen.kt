package com.eltabex.baymedia.ui.news

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.eltabex.baymedia.data.Article
import com.eltabex.baymedia.ui.ListState
import com.eltabex.baymedia.ui.NewsViewModel

/**
 * News screen root: owns the scroll state + feature-level LaunchedEffects, manages pull-to-refresh,
 * and renders content blocks per state (header, categories, empty/error states, or full list).
 */
@Composable
fun NewsScreen(
    autoFocusSearch: Boolean = false,
    onOpenArticle: (Int) -> Unit,
    vm: NewsViewModel = viewModel(),
) {
    val s by vm.state.collectAsStateWithLifecycle()
    val listState = rememberLazyListState()
    val focusRequester = remember { FocusRequester() }

    // Start the view model and, if asked, request search focus; a failing focus request is ignored.
    LaunchedEffect(Unit) {
        vm.start()
        if (autoFocusSearch) runCatching { focusRequester.requestFocus() }
    }

    // Infinite scroll: near end of LazyList → load next page.
    val nearEnd by remember {
        // derivedStateOf recomposes only when the boolean flips, not on every scroll frame.
        derivedStateOf {
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            // With 20 rows and the last visible index at 17, 17 >= 20 - 3 is true, so loading
            // starts three rows before the end. With nothing visible, the index falls back to 0,
            // which counts as near the end for lists of three rows or fewer.
            last >= listState.layoutInfo.totalItemsCount - 3
        }
    }
    // Keyed on the item count as well, so a page that lands while the list is still near the end
    // triggers another load. nearEnd alone would not change and would not re-run.
    LaunchedEffect(nearEnd, s.items.size) {
        // The header row alone satisfies nearEnd, so without this check paging would start before
        // the first page arrives.
        if (nearEnd && s.items.isNotEmpty()) vm.loadMore()
    }

    val searching = s.query.isNotBlank()

    // Only refreshes with existing items show the spinner. The first load uses LoadingPlaceholder
    // instead.
    PullToRefreshBox(
        isRefreshing = s.loading && s.items.isNotEmpty(),
        onRefresh = vm::reload,
        modifier = Modifier.fillMaxSize(),
    ) {
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            // 1) Header (search)
            item { NewsScreenHeader(vm, focusRequester, s) }
            // 2) categories strip
            if (s.categories.isNotEmpty()) item { NewsCategories(vm, s) }

            when {
                // 3a) initial loading
                s.loading && s.items.isEmpty() -> item { LoadingPlaceholder() }
                // 3b) error state + retry
                s.error != null && s.items.isEmpty() -> item { ErrorPlaceholder(vm, s) }
                // 3c) no results
                s.items.isEmpty() -> item { EmptyPlaceholder(searching, s) }
                else -> {
                    // 3d) featured article (only first / non-search)
                    val featured = if (searching) null else s.items.first()
                    if (featured != null) {
                        item { FeaturedArticle(onOpenArticle, featured) }
                    }
                    // The rest with key article.id
                    item { SectionHeader(searching) }
                    // The featured article is dropped here so it is not shown twice.
                    val rest = if (featured != null) s.items.drop(1) else s.items
                    // Article ids must be unique within rest, because LazyColumn rejects duplicate
                    // keys.
                    itemsIndexed(rest, key = { _, a -> a.id }) { _, article ->
                        ArticleRow(article, onOpenArticle)
                    }
                    // 3e) indicator
                    if (s.loadingMore) item { LoadingMoreIndicator() }
                    // 3f) end of list
                    if (s.categories.isNotEmpty() && !s.canLoadMore && !s.loadingMore) {
                        item { EndOfList(s, vm) }
                    }
                }
            }
        }
    }
}
