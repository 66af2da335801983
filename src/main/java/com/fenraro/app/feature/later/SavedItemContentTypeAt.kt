/*
 * Maps a list index to the content type of the item at that index; an out-of-range index throws.
 */
package com.fenraro.app.feature.later

class SavedItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
