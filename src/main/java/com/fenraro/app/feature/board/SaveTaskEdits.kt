/*
 * Updates the task by id with a patch that the draft derives against a baseline.
 */
package com.fenraro.app.feature.board

import androidx.compose.runtime.MutableState

/**
 * 保存看板任务编辑：与基线比较后生成 PATCH，只发送改动过的字段。
 * 返回 [BoardViewModel.updateTask] 的结果。
 */
internal class SaveTaskEdits(
    private val task: BoardTask,
    private val baseline: BoardTask?,
    private val draft: MutableState<TaskDraft>,
) : suspend (BoardViewModel) -> Boolean {
    /**
     * draft.value is read only when invoked; a null baseline falls back to task.
     */
    override suspend fun invoke(model: BoardViewModel): Boolean =
        model.updateTask(task.id, draft.value.patchFrom(baseline ?: task))
}
