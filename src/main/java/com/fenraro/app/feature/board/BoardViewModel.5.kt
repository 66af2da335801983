package com.fenraro.app.feature.board

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.fenraro.app.core.cache.DiskCache
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.network.ApiException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// This file shows one part of the BoardViewModel class. This part holds the
// column and task writers: updating, deleting and creating them, and merging
// the results into the board state.
// Members used here but declared in other parts of the class:
// private val cache: DiskCache
// private val accountScope: () -> String
// private val currentUserId: () -> String
// private fun getWid(): String?
// private fun getActiveId(): String?
// private fun base(workspaceId: String, boardId: String): String
class BoardViewModel(
    private val api: ApiClient,
) : ViewModel() {
    private val _state = MutableStateFlow(BoardState())
    val state: StateFlow<BoardState> = _state.asStateFlow()

    suspend fun updateColumn(
        columnId: String, title: String? = null, color: String? = null,
        wipLimit: Int? = null, isDoneColumn: Boolean? = null,
    ): Boolean {
        // Without a workspace or an active board, no request is sent and the call reports failure.
        val wid = getWid() ?: return false
        val boardId = getActiveId() ?: return false
        return try {
            val body = buildJsonObject {
                title?.let { put("title", it.trim()) }
                color?.let { put("color", it) }
                // A non-positive limit clears the WIP limit.
                wipLimit?.let { if (it <= 0) put("wip_limit", JsonNull) else put("wip_limit", it) }
                isDoneColumn?.let { put("is_done_column", it) }
            }
            val col = api.request("PUT", "${base(wid, boardId)}/columns/$columnId", BoardColumn.serializer(), body)
            // Apply the result only if the same board is still active; the user may have switched
            // boards while the request was pending.
            if (getActiveId() == boardId) upsertColumn(col)
            true
        } catch (e: ApiException) {
            _state.update { it.copy(error = "Failed to update column.") }
            false
        }
    }

    suspend fun deleteColumn(columnId: String): Boolean {
        val wid = getWid() ?: return false
        val boardId = getActiveId() ?: return false
        return try {
            api.send("DELETE", "${base(wid, boardId)}/columns/$columnId")
            if (getActiveId() == boardId) {
                // Removing the column drops its loaded tasks with it, since tasks live inside
                // their column.
                _state.update { s -> s.copy(columns = s.columns.filterNot { it.id == columnId }) }
            }
            true
        } catch (e: ApiException) {
            // The server's message is shown only for an HTTP error; any other ApiException gets
            // the generic text.
            _state.update { it.copy(error = (e as? ApiException.Http)?.message ?: "Failed to delete column.") }
            false
        }
    }

    private fun upsertColumn(col: BoardColumn) {
        _state.update { s ->
            val existing = s.columns.firstOrNull { it.id == col.id }
            // Keep the tasks already loaded for an existing column.
            val normalized = col.copy(tasks = existing?.tasks ?: col.tasks)
            // An unknown column id is appended, which lets this also add a column returned by the
            // server.
            val next =
                if (existing != null) s.columns.map { if (it.id == col.id) normalized else it }
                else s.columns + normalized
            // Columns stay sorted by sortOrder after every upsert, so a new or moved column takes
            // its place at once.
            s.copy(columns = next.sortedBy { it.sortOrder })
        }
    }

    suspend fun createTask(
        columnId: String,
        title: String,
        description: String? = null,
        priority: TaskPriority? = null,
    ): Boolean {
        val wid = getWid() ?: return false
        val boardId = getActiveId() ?: return false
        // A stale error is cleared before the request, so a failure here is the only error left
        // showing.
        _state.update { it.copy(error = null) }
        return try {
            val body = buildJsonObject {
                put("title", title.trim())
                put("column_id", columnId)
                // A null or blank description is left out of the body instead of being sent as an
                // empty string.
                if (!description.isNullOrBlank()) put("description", description)
                priority?.let { put("priority", it.wire) }
            }
            val task = api.request("POST", "${base(wid, boardId)}/tasks", BoardTask.serializer(), body)
            // The task is applied only if the board that sent the request is still active, so a
            // reply for a board left during the request never lands in another board's columns.
            if (getActiveId() == boardId) {
                // Skip when a task with this id is already present anywhere on the board, so a
                // copy that arrived by another path is not added twice.
                _state.update { s ->
                    if (s.allTasks.any { it.id == task.id }) s
                    else s.copy(columns = s.columns.map { if (it.id == columnId) it.copy(tasks = it.tasks + task) else it })
                }
            }
            true
        } catch (e: ApiException) {
            _state.update { it.copy(error = "Failed to create task.") }
            false
        }
    }
    companion object {
        private fun snapshotChannel(workspaceId: String): String = "_boards-$workspaceId"

        fun factory(
            api: ApiClient,
            cache: DiskCache,
            currentUserId: () -> String,
            accountScope: () -> String,
        ): ViewModelProvider.Factory =
            BoardViewModelCompanionFactoryClosure(api, cache, accountScope, currentUserId)
    }
}
