/*
 * Suspend action that updates its captured task with a TaskPatch whose priority is the captured
 * priority.
 */
package com.fenraro.app.feature.board

internal class SetPriorityFromCard(
    private val task: BoardTask,
    private val priority: TaskPriority,
) : suspend (BoardViewModel) -> Unit {
    override suspend fun invoke(model: BoardViewModel) {
        model.updateTask(task.id, TaskPatch(priority = priority))
    }
}
