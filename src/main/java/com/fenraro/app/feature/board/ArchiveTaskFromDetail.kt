/*
 * Wraps one task so a caller holding a BoardViewModel can archive it by id.
 */
package com.fenraro.app.feature.board

/**
 * 归档任务。
 * 返回 [BoardViewModel.archiveTask] 的结果。
 */
internal class ArchiveTaskFromDetail(
    private val task: BoardTask,
) : suspend (BoardViewModel) -> Boolean {
    override suspend fun invoke(model: BoardViewModel): Boolean = model.archiveTask(task.id)
}
