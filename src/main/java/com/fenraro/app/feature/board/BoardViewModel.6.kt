package com.fenraro.app.feature.board

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.fenraro.app.core.cache.DiskCache
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.network.ApiException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class BoardViewModel(
    private val api: ApiClient,
    private val cache: DiskCache,
    private val accountScope: () -> String?,
    private val currentUserId: () -> String,
) : ViewModel() {

    suspend fun updateTask(taskId: String, patch: TaskPatch): Boolean {
        val wid = getWid() ?: return false
        val s = getActiveId() ?: return false
        _state.update { it.copy(error = null) }
        return try {
            val task =
                api.request<BoardTask>("PUT", "${base(wid, s)}/tasks/$taskId", serializer = BoardTask.serializer(), body = patch.toJson())
            // Dropped when the user switched boards mid-request, so a task from the old board
            // never lands in the new one.
            if (getActiveId() == s) replaceTask(task)
            true
        } catch (_: ApiException) {
            _state.update { it.copy(error = "Failed to update task.") }
            false
        }
    }

    suspend fun deleteTask(taskId: String): Boolean {
        val wid = getWid() ?: return false
        val s = getActiveId() ?: return false
        _state.update { it.copy(error = null) }
        return try {
            api.send("DELETE", "${base(wid, s)}/tasks/$taskId")
            // Removed unconditionally, unlike the update path; the task id is the same on any
            // board.
            removeTask(taskId)
            true
        } catch (_: ApiException) {
            _state.update { it.copy(error = "Failed to delete task.") }
            false
        }
    }

    suspend fun moveTask(taskId: String, toColumnId: String, position: Int): Boolean {
        val wid = getWid() ?: return false
        val s = getActiveId() ?: return false
        // Only one move per task may be in flight at a time.
        val alreadyMoving = synchronized(movingTaskIds) { !movingTaskIds.add(taskId) }
        if (alreadyMoving) return false
        try {
            // Checked before claiming any change, so a move to a removed column fails without
            // touching the task or the server.
            if (_state.value.columns.none { it.id == toColumnId }) {
                _state.update { it.copy(error = "The destination column is no longer available.") }
                return false
            }
            _state.update { it.copy(error = null) }

            val current = _state.value
            val fromColumn = current.columns.firstOrNull { column -> column.tasks.any { it.id == taskId } }
            val oldIndex = fromColumn?.tasks?.indexOfFirst { it.id == taskId }
            val existing = current.allTasks.find { it.id == taskId }
            // A negative position is clamped to 0, and the same clamped value is used for the
            // local move and the request body, so the two agree.
            val pos = position.coerceAtLeast(0)
            // Move the task locally before the server confirms it.
            existing?.let { placeTask(it.copy(column = toColumnId, position = pos), toColumnId, pos) }

            try {
                val body = buildJsonObject {
                    put("column_id", toColumnId)
                    put("position", pos)
                }
                val task = api.request<BoardTask>(
                    "PUT", "${base(wid, s)}/tasks/$taskId/move", serializer = BoardTask.serializer(), body = body
                )
                // The server's column and position win over the optimistic ones; if the response
                // omits them, the requested values are kept. Skipped when the active board changed
                // during the request.
                if (getActiveId() == s) placeTask(task, task.column ?: toColumnId, task.position ?: pos)
                return true
            } catch (_: ApiException) {
                if (getActiveId() == s) {
                    // Put the task back where it was before the local move.
                    val movedTask = _state.value.allTasks.find { it.id == taskId }
                    // The rollback needs the pre-move task, its source column and a valid index;
                    // if the task was not on the board before the move, nothing is restored and
                    // only the error is shown.
                    if (movedTask != null && existing != null && fromColumn != null && oldIndex != null && oldIndex >= 0) {
                        placeTask(movedTask.copy(column = existing.column, position = existing.position), fromColumn.id, oldIndex)
                    }
                    _state.update { it.copy(error = "Failed to move task.") }
                }
                return false
            }
        } finally {
            // Always released, including on the early column check and on failure, so a later move
            // of the same task is not blocked.
            synchronized(movingTaskIds) { movingTaskIds.remove(taskId) }
        }
    }

    private val _state = MutableStateFlow(BoardState())
    private val movingTaskIds = mutableSetOf<String>()

    companion object {
        // Channel name is the workspace id with a fixed prefix, e.g. "w1" gives "_boards-w1".
        private fun snapshotChannel(workspaceId: String): String = "_boards-$workspaceId"

        fun factory(
            api: ApiClient,
            cache: DiskCache,
            currentUserId: () -> String,
            accountScope: () -> String?,
        ): ViewModelProvider.Factory = BoardViewModelCompanionFactoryClosure(api, cache, accountScope, currentUserId)
    }
}
