/*
 * Suspend action that asks the board model it receives to open the captured task by id.
 */
package com.fenraro.app.feature.board

internal class OpenTaskFromCard(
    private val task: BoardTask,
) : suspend (BoardViewModel) -> Unit {
    override suspend fun invoke(model: BoardViewModel) {
        model.openTask(task.id)
    }
}
