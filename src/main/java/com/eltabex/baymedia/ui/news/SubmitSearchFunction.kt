/*
 * No-argument callback that forwards a search submit to the view model.
 */
package com.eltabex.baymedia.ui.news

import com.eltabex.baymedia.ui.NewsViewModel

class SubmitSearchFunction(private val viewModel: NewsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.submitSearch()
    }
}
