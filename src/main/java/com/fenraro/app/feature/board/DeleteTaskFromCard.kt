/*
 * Suspend action that deletes its captured task, by id, from the board model passed in.
 */
package com.fenraro.app.feature.board

internal class DeleteTaskFromCard(
    private val task: BoardTask,
) : suspend (BoardViewModel) -> Unit {
    override suspend fun invoke(model: BoardViewModel) {
        model.deleteTask(task.id)
    }
}
