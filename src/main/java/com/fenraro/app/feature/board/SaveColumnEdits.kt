/*
 * Sends a column's new title, color, wip and done values to the view model, and sets showEdit to
 * false only when the update succeeds.
 */
package com.fenraro.app.feature.board

import androidx.compose.runtime.MutableState

internal class SaveColumnEdits(
    private val column: BoardColumn,
    private val title: String,
    private val color: String,
    private val wip: Int,
    private val done: Boolean,
    private val showEdit: MutableState<Boolean>,
) : suspend (BoardViewModel) -> Unit {
    override suspend fun invoke(vm: BoardViewModel) {
        val saved = vm.updateColumn(column.id, title, color, wip, done)
        // On failure showEdit keeps its value.
        if (saved) {
            showEdit.value = false
        }
    }
}
