/*
 * Fetches news posts and directory listings for the home screen into one observable state,
 * starting on construction. Both fetches run concurrently; news is published first, then listings,
 * and a failed fetch keeps earlier items.
 */
package com.eltabex.baymedia.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.eltabex.baymedia.data.DirectoryRepository
import com.eltabex.baymedia.data.NewsRepository
import com.eltabex.baymedia.util.describeNetworkError
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HomeViewModel : ViewModel() {
    val state = MutableStateFlow(HomeState())

    init { load() }

    fun load() {
        // Keep the loaded items, reset loading and error flags to their defaults
        state.update { HomeState(news = it.news, listings = it.listings) }
        viewModelScope.launch {
            // Both requests start in parallel; runCatching turns a thrown failure into a Result so
            // one failing source doesn't cancel the other.
            val news = async { runCatching { NewsRepository.posts(1, perPage = 8).items } }
            val listings = async { runCatching { DirectoryRepository.listings(1, perPage = 3).items } }
            val newsResult = news.await()
            // it.news here is the list from before this update, so the error flag is set only when
            // this fetch failed and nothing was loaded earlier.
            state.update {
                it.copy(
                    news = newsResult.getOrDefault(it.news),
                    newsLoading = false,
                    newsError = newsResult.isFailure && it.news.isEmpty(),
                    newsErrorText = newsResult.exceptionOrNull()?.let { e -> describeNetworkError(e) } ?: "",
                )
            }
            val listingsResult = listings.await()
            state.update {
                it.copy(
                    listings = listingsResult.getOrDefault(it.listings),
                    listingsLoading = false,
                    listingsError = listingsResult.isFailure && it.listings.isEmpty(),
                    listingsErrorText = listingsResult.exceptionOrNull()?.let { e -> describeNetworkError(e) } ?: "",
                )
            }
        }
    }
}
