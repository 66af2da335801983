/*
 * Suspend action that archives its captured task, by id, on whatever board model invokes it.
 */
package com.fenraro.app.feature.board

internal class ArchiveTaskFromCard(
    private val task: BoardTask,
) : suspend (BoardViewModel) -> Unit {
    override suspend fun invoke(model: BoardViewModel) {
        model.archiveTask(task.id)
    }
}
