package com.eltabex.baymedia.ui

import com.eltabex.baymedia.data.Article
import com.eltabex.baymedia.data.Category
import com.eltabex.baymedia.data.NewsRepository
import com.eltabex.baymedia.data.Page
import java.net.URLDecoder

/** News list with categories pinned: California first, then Vancouver, matched
 *  loosely by name or slug in Latin, Persian or Arabic spelling.
 *  Defaults to California. */
class NewsViewModel : PagedViewModel<Article>() {

    override suspend fun fetch(page: Int, query: String?, categoryId: Int?): Page<Article> =
        NewsRepository.posts(page, query, categoryId)

    override suspend fun fetchCategories(): List<Category> = NewsRepository.categories()

    override fun arrangeCategories(cats: List<Category>): List<Category> {
        val ca = cats.firstOrNull { it.matches(CALIFORNIA) }
        // it != ca stops a category that matches both lists from being pinned twice.
        val van = cats.firstOrNull { it != ca && it.matches(VANCOUVER) }
        val pinned = listOfNotNull(ca, van)
        return pinned + cats.filterNot { it == ca || it == van }
    }

    /**
     * Null when no California category exists.
     */
    override fun defaultCategory(cats: List<Category>): Int? =
        cats.firstOrNull { it.matches(CALIFORNIA) }?.id

    /** True when the category name/slug mentions any of the keywords, across
     *  Latin, Persian and "Arabic-form" Persian (ك/ي vs ک/ی). */
    private fun Category.matches(keys: List<String>): Boolean {
        // Slug is URL-decoded so percent-encoded Persian slugs can match; a malformed slug falls
        // back to the raw text.
        val text = (name + " " + runCatching {
            URLDecoder.decode(slug, "UTF-8")
        }.getOrDefault(slug)).lowercase()
        // Keys must be lowercase, since only the text is lowercased; any substring hit counts.
        return keys.any { text.contains(it) }
    }

    private companion object {
        val CALIFORNIA = listOf("california", "کالیفرنیا", "كاليفرنيا")
        val VANCOUVER = listOf("vancouver", "ونکوور", "ونکور", "ونكوور", "ونكور", "ونکووِر", "british columbia", "بریتیش")
    }
}
