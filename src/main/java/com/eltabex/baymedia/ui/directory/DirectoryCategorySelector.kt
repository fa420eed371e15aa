/*
 * Wraps the view model as a plain function value, passing each picked category id, including null,
 * straight to selectCategory.
 */
package com.eltabex.baymedia.ui.directory

import com.eltabex.baymedia.ui.DirectoryViewModel

internal class DirectoryCategorySelector(
    private val viewModel: DirectoryViewModel,
) : (Int?) -> Unit {
    override fun invoke(categoryId: Int?) {
        viewModel.selectCategory(categoryId)
    }
}
