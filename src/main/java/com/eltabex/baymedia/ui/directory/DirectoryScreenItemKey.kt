/*
 * Maps a numeric index to the key of the element at that position in items.
 */
package com.eltabex.baymedia.ui.directory

private class DirectoryScreenItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Any) -> Any {
    override fun invoke(index: Any): Any = key(items[(index as Number).toInt()])
}
