/*
 * Moves the captured task into the captured column, addressing both by id.
 */
package com.fenraro.app.feature.board

/**
 * 把已加载任务移到另一列首位。
 * 返回 [BoardViewModel.moveTask] 的结果。
 */
internal class MoveTaskFromDetail(
    private val task: BoardTask,
    private val column: BoardColumn,
) : suspend (BoardViewModel) -> Boolean {
    /**
     * Index 0 is the target column's first position.
     */
    override suspend fun invoke(model: BoardViewModel): Boolean =
        model.moveTask(task.id, column.id, 0)
}
