/*
 * Draws the board column at a lazy-list index as a BoardColumnCard.
 */
package com.fenraro.app.feature.board

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class ColumnCardItem(
    private val items: List<Any?>,
    private val vm: BoardViewModel,
    private val state: BoardState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the item at index is not a BoardColumn.
        val column = items[index] as BoardColumn
        BoardColumnCard(vm, state, column)
    }
}
