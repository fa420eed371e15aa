/*
 * Defaults describe a list before any load: page 0 of 1, no query, category or error.
 */
package com.eltabex.baymedia.ui

import com.eltabex.baymedia.data.Category

/** Paged, searchable, category-filterable list state. */
data class ListState<T>(
    val items: List<T> = emptyList(),
    val categories: List<Category> = emptyList(),
    val categoryId: Int? = null,
    val query: String = "",
    val page: Int = 0,
    val totalPages: Int = 1,
    val total: Int = 0,
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val error: String? = null,
) {
    /**
     * False during any load or after an error; for example, page 2 of 3, idle and error-free,
     * allows another load.
     */
    val canLoadMore get() = page < totalPages && !loading && !loadingMore && error == null
}
