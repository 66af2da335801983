package com.fenraro.app.feature.board

/**
 * 从 Trash 恢复任务回活动列表。
 * 返回 [BoardViewModel.unarchiveTask] 的结果。
 */
internal class UnarchiveTaskFromDetail(
    private val task: BoardTask,
) : suspend (BoardViewModel) -> Boolean {
    /**
     * Only the task id is sent; the result is returned to the caller unchanged.
     */
    override suspend fun invoke(model: BoardViewModel): Boolean = model.unarchiveTask(task.id)
}
