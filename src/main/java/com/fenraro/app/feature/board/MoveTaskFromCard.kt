/*
 * Suspend action that moves its captured task into its captured column on the given board model.
 */
package com.fenraro.app.feature.board

internal class MoveTaskFromCard(
    private val task: BoardTask,
    private val column: BoardColumn,
) : suspend (BoardViewModel) -> Unit {
    override suspend fun invoke(model: BoardViewModel) {
        // Position 0 places the task first in the target column.
        model.moveTask(task.id, column.id, position = 0)
    }
}
