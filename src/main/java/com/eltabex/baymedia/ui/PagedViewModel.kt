package com.eltabex.baymedia.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.eltabex.baymedia.data.Category
import com.eltabex.baymedia.data.HttpException
import com.eltabex.baymedia.data.Page
import com.eltabex.baymedia.util.describeNetworkError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The search / filter / paging logic shared by the list screens: load
 * categories, pull a page, reload with a query or category, and paginate.
 * A subclass supplies the fetch calls and inherits the rest.
 *
 * A session is opened with [start], which gates on [started]: the first call
 * runs the load, and any later call does nothing.
 */
abstract class PagedViewModel<T> : ViewModel() {

    private val _state = MutableStateFlow(ListState<T>())
    val state = _state.asStateFlow()

    private var job: Job? = null
    private var started = false

    /** Begin the session once: load the categories, apply any screen default,
        and run the first query. Safe to call repeatedly. */
    fun start() {
        // The flag is set before the launch, so a second call made while the first load is still
        // running also returns here.
        if (started) return
        started = true
        _state.update { it.copy(loading = true) }
        viewModelScope.launch {
            // A failed category fetch falls back to an empty list, so the first query still runs,
            // with no filter choices.
            val cats = runCatching { arrangeCategories(fetchCategories()) }.getOrDefault(emptyList())
            // The default category is stored before reload() reads the state, so the first page is
            // already filtered by it.
            _state.update { it.copy(categories = cats, categoryId = defaultCategory(cats)) }
            reload()
        }
    }

    /** A page of results for [query] within [categoryId], or for everything
        when it is null. Throws [com.eltabex.baymedia.data.HttpException] on
        failure. */
    @Throws(HttpException::class)
    protected abstract suspend fun fetch(page: Int, query: String?, categoryId: Int?): Page<T>

    /** The category list for the screen's filter. Throws on failure. */
    @Throws(HttpException::class)
    protected abstract suspend fun fetchCategories(): List<Category>

    /** A preferred default category id to preselect, or null to start with all
        categories. Applied only after the categories load. */
    protected open fun defaultCategory(cats: List<Category>): Int? = null

    /** Reorder or rename the fetched categories before they are shown. */
    protected open fun arrangeCategories(cats: List<Category>): List<Category> = cats

    /**
     * Reloads the first page for the current query/category.
     *
     * Any load in flight is cancelled first. A CancellationException is
     * rethrown rather than turned into error state, so only genuine failures
     * set it.
     */
    fun reload() {
        // Cancelling keeps an earlier, slower request from replacing the newer results.
        job?.cancel()
        // A cancelled page load never clears its own loadingMore, so it is cleared here.
        _state.update { it.copy(loading = true, loadingMore = false, error = null) }
        // This snapshot fixes the query and category for this request. Later setQuery calls wait
        // for the next reload.
        val s = _state.value
        job = viewModelScope.launch {
            try {
                // A blank or whitespace-only query is sent as null and treated like no search.
                val p = fetch(1, s.query?.takeIf { it.isNotBlank() }, s.categoryId)
                _state.update {
                    it.copy(loading = false, items = p.items, page = 1, totalPages = p.totalPages, total = p.total)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(loading = false, error = friendly(e)) }
            }
        }
    }

    fun loadMore() {
        val s = _state.value
        // Returns without fetching when the state reports no further page.
        if (!s.canLoadMore) return
        _state.update { it.copy(loadingMore = true) }
        job = viewModelScope.launch {
            try {
                val p = fetch(s.page + 1, s.query?.takeIf { it.isNotBlank() }, s.categoryId)
                _state.update {
                    it.copy(
                        loadingMore = false,
                        page = s.page + 1,
                        items = it.items + p.items,
                        // A page with no items means the end was reached.
                        // Collapse totalPages to the current page so
                        // `canLoadMore` turns false.
                        totalPages = if (p.items.isEmpty()) s.page else p.totalPages
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // On failure, page and items stay as they were, so the next call asks for the same
                // page again.
                _state.update { it.copy(loadingMore = false) }
            }
        }
    }

    fun setQuery(q: String) = _state.update { it.copy(query = q) }
    fun submitSearch() = reload()
    fun selectCategory(id: Int?) {
        // Picking the category already selected does not refetch.
        if (id == _state.value.categoryId) return
        _state.update { it.copy(categoryId = id) }
        reload()
    }

    private fun friendly(e: Exception) =
        describeNetworkError(e)
}
