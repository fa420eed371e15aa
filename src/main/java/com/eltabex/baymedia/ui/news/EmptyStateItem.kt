/*
 * Shows the muted message for a list with no articles, as a lazy-list item.
 */
package com.eltabex.baymedia.ui.news

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.eltabex.baymedia.data.Article
import com.eltabex.baymedia.ui.ListState
import com.eltabex.baymedia.ui.theme.BM

class EmptyStateItem(
    private val searching: Boolean,
    private val state: State<ListState<Article>>
) {
    @Composable
    fun LazyItemScope.Content() {
        val filters = state.value
        Text(
            text = if (searching) "No articles match “${filters.query}”." else "No articles yet.",
            modifier = Modifier.padding(24.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = BM.Muted
        )
    }
}
