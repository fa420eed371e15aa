/*
 * Feeds the paged list base class from DirectoryRepository, supplying both listing pages and
 * categories.
 */
package com.eltabex.baymedia.ui

import com.eltabex.baymedia.data.Category
import com.eltabex.baymedia.data.DirectoryRepository
import com.eltabex.baymedia.data.Listing
import com.eltabex.baymedia.data.Page

class DirectoryViewModel : PagedViewModel<Listing>() {
    /**
     * Forwards page, query and category unchanged, including null query or category.
     */
    override suspend fun fetch(page: Int, query: String?, categoryId: Int?): Page<Listing> =
        DirectoryRepository.listings(page, query, categoryId)

    override suspend fun fetchCategories(): List<Category> = DirectoryRepository.categories()
}
