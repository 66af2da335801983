/*
 * Creates a task in the given column through the view model, sets showCreateTask to false only
 * when creation succeeds, and then passes the outcome to done.
 */
package com.fenraro.app.feature.board

import androidx.compose.runtime.MutableState

internal class CreateColumnTask(
    private val done: (Boolean) -> Unit,
    private val column: BoardColumn,
    private val title: String,
    private val description: String,
    private val priority: TaskPriority,
    private val showCreateTask: MutableState<Boolean>,
) : suspend (BoardViewModel) -> Unit {
    override suspend fun invoke(vm: BoardViewModel) {
        val created = vm.createTask(column.id, title, description, priority)
        if (created) {
            showCreateTask.value = false
        }
        // This runs on failure too, so done receives false.
        done(created)
    }
}
