/*
 * Maps a list index to the key function's result for that comment.
 */
package com.fenraro.app.feature.board

/** 按位置取评论列表项的 key。 */
class CommentKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<BoardTaskComment>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
