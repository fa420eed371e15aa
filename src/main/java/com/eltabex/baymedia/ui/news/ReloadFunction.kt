/*
 * No-argument callback that reloads through the view model, used for retry.
 */
package com.eltabex.baymedia.ui.news

import com.eltabex.baymedia.ui.NewsViewModel

class ReloadFunction(private val viewModel: NewsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.reload()
    }
}
