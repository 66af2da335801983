/*
 * Maps a lazy-list index to the content type of the priority stored at that index.
 */
package com.fenraro.app.feature.board

class PriorityContentTypeAt(
    val contentType: (Any?) -> Any?,
    val items: List<TaskPriority>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
