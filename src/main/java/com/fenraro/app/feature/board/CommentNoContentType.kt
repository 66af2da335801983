/*
 * Supplies a null contentType for every comment, whatever item is passed.
 */
package com.fenraro.app.feature.board

/** 评论列表项的默认 contentType：恒为 null。 */
object CommentNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
