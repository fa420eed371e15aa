/*
 * Callback that forwards each edited query string to the view model's setQuery.
 */
package com.eltabex.baymedia.ui.news

import com.eltabex.baymedia.ui.NewsViewModel

class SetQueryFunction(private val viewModel: NewsViewModel) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.setQuery(query)
    }
}
