/*
 * Draws the board task at a lazy-list index as a TaskCard.
 */
package com.fenraro.app.feature.board

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class TaskCardItem(
    private val items: List<Any?>,
    private val vm: BoardViewModel,
    private val state: BoardState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the item at index is not a BoardTask.
        val task = items[index] as BoardTask
        TaskCard(vm, state, task)
    }
}
