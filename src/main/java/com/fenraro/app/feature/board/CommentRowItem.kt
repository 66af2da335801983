/*
 * Renders the comment at a given index of the captured list as a CommentRow.
 */
package com.fenraro.app.feature.board

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** 评论列表项：按位置显示一条评论。 */
class CommentRowItem(
    private val items: List<BoardTaskComment>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items.
        CommentRow(items[index])
    }
}
