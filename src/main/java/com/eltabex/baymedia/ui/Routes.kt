/*
 * Navigation route strings, with builders for article and listing that fill the {id} placeholder
 * of their patterns.
 */
package com.eltabex.baymedia.ui

object Routes {
    const val HOME = "home"
    const val DIRECTORY = "directory"
    const val NEWS = "news"
    const val RADIO = "radio"
    const val TV = "tv"
    const val SEARCH = "search"
    const val ARTICLE = "article/{id}"
    const val LISTING = "listing/{id}"

    /**
     * For example, article(7) gives "article/7", which matches ARTICLE.
     */
    fun article(id: Int) = "article/$id"
    fun listing(id: Int) = "listing/$id"
}
