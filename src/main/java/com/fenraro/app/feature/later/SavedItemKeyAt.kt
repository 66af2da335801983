/*
 * Maps a list index to the key of the item at that index; an out-of-range index throws.
 */
package com.fenraro.app.feature.later

class SavedItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
