package com.fenraro.app.feature.board

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.fenraro.app.core.cache.DiskCache
import com.fenraro.app.core.network.ApiClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Default account scope is null.
 */
class BoardViewModel(
    private val api: ApiClient,
    private val cache: DiskCache,
    private val currentUserId: () -> String,
    private val accountScope: () -> String? = { null },
) : ViewModel() {

    private val _state = MutableStateFlow(BoardState())

    /** Put an updated task into the board state, moving it when its column changed. */
    private fun replaceTask(task: BoardTask) = _state.update { s ->
        // Move when the task now names another existing column; otherwise update the task in place.
        val sourceColumn = s.columns.find { c -> c.tasks.any { it.id == task.id } }
        val target = task.column
        // A task whose column is null or names no existing column stays where it is and is updated
        // in place.
        val moving = sourceColumn != null && target != null && target != sourceColumn.id &&
            s.columns.any { it.id == target }
        // Archived and detached copies are refreshed only on this path; a move touches columns
        // alone.
        if (!moving) {
            s.copy(
                columns = s.columns.map { col -> col.copy(tasks = col.tasks.map { if (it.id == task.id) task else it }) },
                archivedTasks = s.archivedTasks.map { if (it.id == task.id) task else it },
                detachedTask = if (s.detachedTask?.id == task.id) task else s.detachedTask,
            )
        } else {
            // A null position appends: Int.MAX_VALUE is clamped to the end of the target column
            // below.
            val pos = task.position ?: Int.MAX_VALUE
            s.copy(columns = s.columns.map { col ->
                val without = col.tasks.filterNot { it.id == task.id }
                if (col.id == target) {
                    // Index is taken after the task is filtered out, so it counts only the other
                    // tasks; e.g. position 7 in a column of 3 others lands at index 3.
                    val idx = pos.coerceIn(0, without.size)
                    col.copy(tasks = without.subList(0, idx) + task + without.subList(idx, without.size))
                } else {
                    // Every other column drops the task, so it ends up in exactly one column.
                    col.copy(tasks = without)
                }
            })
        }
    }

    /** Remove a task from the board columns and, if requested, close its open detail. */
    private fun removeTask(taskId: String, closeDetail: Boolean = true) = _state.update { s ->
        val closing = closeDetail && s.selectedTaskId == taskId
        s.copy(
            columns = s.columns.map { col -> if (col.tasks.any { it.id == taskId }) col.copy(tasks = col.tasks.filterNot { it.id == taskId }) else col },
            selectedTaskId = if (closing) null else s.selectedTaskId,
            detachedTask = if (closing) null else s.detachedTask,
        )
    }

    /** Run [block] with this ViewModel in its coroutine scope. */
    fun launch(block: suspend BoardViewModel.() -> Unit) {
        getScope().launch(block = BoardViewModelLaunchClosure(block, this))
    }

    companion object {
        fun factory(api: ApiClient, cache: DiskCache, currentUserId: () -> String, accountScope: () -> String?): ViewModelProvider.Factory =
            BoardViewModelCompanionFactoryClosure(api, cache, accountScope, currentUserId)

        /** Name of a workspace's board snapshot channel. */
        private fun snapshotChannel(workspaceId: String): String = "_boards-$workspaceId"
    }
}
