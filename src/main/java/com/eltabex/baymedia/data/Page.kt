/*
 * Holds one page of results plus totals; hasMore stays true while page is below totalPages.
 */
package com.eltabex.baymedia.data

data class Page<T>(val items: List<T>, val page: Int, val totalPages: Int, val total: Int) {
    val hasMore get() = page < totalPages
}
