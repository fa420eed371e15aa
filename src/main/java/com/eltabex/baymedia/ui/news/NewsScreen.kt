/*
 * Collects the view model's list state, calls vm.start once, and builds a single pull-to-refresh
 * LazyColumn whose rows follow that state: a search header, an optional category strip, then one
 * of loading, error, empty or the article list. Scrolling within three items of the end asks the
 * view model for the next page, and the list then ends with either a spinner or an end-of-list
 * block. The private composables below each draw one row or block from the Article or state they
 * are given, and only EndOfList writes back to the view model.
 */
package com.eltabex.baymedia.ui.news

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Newspaper
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import com.eltabex.baymedia.ui.components.ContentText
import com.eltabex.baymedia.ui.components.LoadingBox
import com.eltabex.baymedia.ui.components.RemoteImage
import com.eltabex.baymedia.ui.theme.BM
import com.eltabex.baymedia.util.timeAgo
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
    // The State holder itself is kept, not just its value, because the item classes below are
    // given it and read it themselves.
    val state = vm.state.collectAsStateWithLifecycle()
    val s by state
    val listState = rememberLazyListState()
    // Handed to SearchBarItem so that the launch effect below can focus the search field.
    val focusRequester = remember { FocusRequester() }

    // Start the view model and, if asked, request search focus; a failing focus request is ignored.
    LaunchedEffect(Unit) {
        vm.start()
        if (autoFocusSearch) runCatching { focusRequester.requestFocus() }
    }

    // Infinite scroll: near end of LazyList → load next page.
    val nearEnd by remember {
        derivedStateOf {
            // With 20 items and index 17 as the last visible one, 17 >= 20 - 3 counts as near the
            // end. When nothing is laid out, last falls back to 0, so an empty or short list
            // counts as near the end straight away.
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            last >= listState.layoutInfo.totalItemsCount - 3
        }
    }
    // Keyed on the item count as well, so that when a page arrives while the user is still near
    // the end, the effect runs again and requests the following page. The non-empty check keeps
    // paging from starting before the first page exists.
    LaunchedEffect(nearEnd, s.items.size) {
        if (nearEnd && s.items.isNotEmpty()) vm.loadMore()
    }

    val searching = s.query.isNotBlank()

    // The refresh indicator shows only while reloading over existing items; a first load with no
    // items uses the placeholder row instead.
    PullToRefreshBox(
        isRefreshing = s.loading && s.items.isNotEmpty(),
        onRefresh = vm::reload,
        modifier = Modifier.fillMaxSize(),
    ) {
        // The when branches are tested in order, so loading with no items shows the placeholder
        // even if an error is set, and the error row appears only when there are no items.
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            // 1) Header (search)
            item { with(SearchBarItem(vm, focusRequester, state)) { Content() } }
            // 2) categories strip
            if (s.categories.isNotEmpty()) item { with(CategoryRowItem(vm, state)) { Content() } }

            when {
                // 3a) initial loading
                s.loading && s.items.isEmpty() -> item { LoadingPlaceholder() }
                // 3b) error state + retry
                s.error != null && s.items.isEmpty() -> item { with(ErrorItem(vm, state)) { Content() } }
                // 3c) no results
                s.items.isEmpty() -> item { with(EmptyStateItem(searching, state)) { Content() } }
                else -> {
                    // 3d) featured article (only first / non-search)
                    val featured = if (searching) null else s.items.first()
                    if (featured != null) {
                        item { with(LeadStoryItem(onOpenArticle, featured)) { LatestNews() } }
                    }
                    // The rest with key article.id
                    item { SectionHeader(searching) }
                    // The lead story is dropped from the rows so it is not listed twice; with 10
                    // items that gives a lead plus 9 rows, while a search shows all 10 as rows.
                    val rest = if (featured != null) s.items.drop(1) else s.items
                    // Article ids must be unique across all loaded pages, because LazyColumn
                    // rejects duplicate keys.
                    itemsIndexed(rest, key = { _, a -> a.id }) { _, article ->
                        ArticleRow(article, onOpenArticle)
                    }
                    // 3e) indicator
                    if (s.loadingMore) item { LoadingMoreIndicator() }
                    // 3f) end of list
                    if (s.categories.isNotEmpty() && !s.canLoadMore && !s.loadingMore) {
                        // Shown only when categories are loaded, no further page can be loaded,
                        // and no page is in flight.
                        item { EndOfList(s, vm) }
                    }
                }
            }
        }
    }
}

@Composable
private fun LoadingPlaceholder() = LoadingBox()

@Composable
private fun SectionHeader(searching: Boolean) {
    Text(
        if (searching) "Search results" else "More stories",
        Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        color = BM.Ink,
        style = MaterialTheme.typography.titleMedium,
    )
}

@Composable
private fun ArticleRow(article: Article, onOpenArticle: (Int) -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable { onOpenArticle(article.id) }.padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RemoteImage(article.imageUrl, Modifier.size(84.dp).clip(RoundedCornerShape(12.dp)), Icons.Outlined.Newspaper)
        Spacer(Modifier.width(12.dp))
        // The weight gives the text whatever width remains after the 84dp image and the 12dp gap.
        Column(Modifier.weight(1f)) {
            ContentText(article.title, style = MaterialTheme.typography.titleSmall, maxLines = 3)
            Spacer(Modifier.height(4.dp))
            // Category and relative time are joined with a bullet, and either part is dropped when
            // it is null or blank. For example, a null category with a time gives just the time,
            // and with neither the line is empty.
            Text(
                listOfNotNull(article.category, timeAgo(article.publishedAtMs).ifBlank { null }).joinToString(" • "),
                color = BM.Muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun LoadingMoreIndicator() {
    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(24.dp), color = BM.Primary, strokeWidth = 2.dp)
    }
}

/** The end of the list; inside a category it offers the way back to all news. */
@Composable
private fun EndOfList(s: ListState<Article>, vm: NewsViewModel) {
    Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("You're all caught up.", color = BM.Muted, style = MaterialTheme.typography.bodySmall)
        // A non-null categoryId means a category filter is active; selecting null goes back to the
        // unfiltered feed.
        if (s.categoryId != null) TextButton(onClick = { vm.selectCategory(null) }) { Text("All News", color = BM.Primary) }
    }
}
