/*
 * Key function that returns null for every input, so it supplies no key.
 */
package com.eltabex.baymedia.ui.directory

private object DirectoryScreenDefaultKey : (Any?) -> Any? {
    override fun invoke(data: Any?): Any? = null
}
