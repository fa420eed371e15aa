/*
 * Holds news and listings, each with separate loading, error flag and error text fields; defaults
 * start both loading with empty lists.
 */
package com.eltabex.baymedia.ui.home

import com.eltabex.baymedia.data.Article
import com.eltabex.baymedia.data.Listing

data class HomeState(
    val news: List<Article> = emptyList(),
    val listings: List<Listing> = emptyList(),
    val newsLoading: Boolean = true,
    val listingsLoading: Boolean = true,
    val newsError: Boolean = false,
    val listingsError: Boolean = false,
    val newsErrorText: String = "",
    val listingsErrorText: String = "",
)
