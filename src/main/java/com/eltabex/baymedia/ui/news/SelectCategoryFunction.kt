/*
 * Callback that passes a chosen category id, or null, to the view model's selectCategory.
 */
package com.eltabex.baymedia.ui.news

import com.eltabex.baymedia.ui.NewsViewModel

class SelectCategoryFunction(private val viewModel: NewsViewModel) : (Int?) -> Unit {
    override fun invoke(categoryId: Int?) {
        viewModel.selectCategory(categoryId)
    }
}
