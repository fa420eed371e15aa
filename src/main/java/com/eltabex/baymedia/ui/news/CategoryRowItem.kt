/*
 * Shows the category chip row as a lazy-list item: the categories and the selected id come from
 * the list state, a chip pick goes to the view model, and a 12 dp spacer follows the row.
 */
package com.eltabex.baymedia.ui.news

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.eltabex.baymedia.data.Article
import com.eltabex.baymedia.ui.ListState
import com.eltabex.baymedia.ui.NewsViewModel
import com.eltabex.baymedia.ui.components.CategoryChips

class CategoryRowItem(
    private val vm: NewsViewModel,
    private val state: State<ListState<Article>>
) {
    @Composable
    fun LazyItemScope.Content() {
        // Reading state.value inside the composable makes this item recompose whenever the list
        // state changes.
        val filters = state.value
        CategoryChips(                          // category selection goes to the view model
            filters.categories,
            filters.categoryId,
            remember(vm) { SelectCategoryFunction(vm) },
            leadingLabel = "All News",
            Modifier,
            false
        )
        Spacer(Modifier.height(12.dp))
    }
}
