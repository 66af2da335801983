/*
 * Turns an item contentType function into a lookup by index over a fixed comment list.
 */
package com.fenraro.app.feature.board

/** 按位置取评论列表项的 contentType。 */
class CommentContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<BoardTaskComment>,
) : (Int) -> Any? {
    /**
     * index must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
