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
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class BoardViewModel(
    private val api: ApiClient, private val cache: DiskCache,
    private val accountScope: () -> String?, private val currentUserId: () -> String?,
) : ViewModel() {
    private val _state = MutableStateFlow(BoardState())
    val state: StateFlow<BoardState> = _state.asStateFlow()

    suspend fun archiveTask(taskId: String): Boolean {
        val wid = getWid() ?: return false
        val activeId = getActiveId() ?: return false
        // Clear any earlier error first so a failure shown below belongs to this attempt.
        _state.update { it.copy(errorMessage = null) }
        return try {
            val archived = api.request("POST", "${base(wid, activeId)}/tasks/$taskId/archive", BoardTask.serializer(), buildJsonObject { put("action", "archive") })
            // Remove from the board before adding to the archive list, so the task is never shown
            // in both places at once.
            removeTask(taskId)
            // Prepend to the archive list unless the task is already listed there
            _state.update { s -> if (s.archivedTasks.any { it.id == taskId }) s else s.copy(archivedTasks = listOf(archived) + s.archivedTasks, archivedTotal = s.archivedTotal + 1) }
            true
        } catch (_: ApiException) { _state.update { it.copy(errorMessage = "Failed to archive task.") }; false }
    }

    suspend fun unarchiveTask(taskId: String): Boolean {
        val wid = getWid() ?: return false
        val activeId = getActiveId() ?: return false
        return try {
            val restored = api.request("POST", "${base(wid, activeId)}/tasks/$taskId/archive", BoardTask.serializer(), buildJsonObject { put("action", "unarchive") })
            // The board may have switched while the request was in flight; the server call still
            // succeeded, so report success but leave the new board's state untouched.
            if (getActiveId() != activeId) return true
            _state.update { s -> s.copy(
                columns = s.columns.map { if (it.id == restored.column && it.tasks.none { t -> t.id == restored.id }) it.copy(tasks = it.tasks + restored) else it },
                archivedTasks = s.archivedTasks.filter { it.id != taskId },
                archivedTotal = (s.archivedTotal - 1).coerceAtLeast(0),
                detachedTask = if (s.detachedTask?.id == taskId) restored else s.detachedTask,
            ) }
            true
        } catch (_: ApiException) { _state.update { it.copy(errorMessage = "Failed to unarchive task.") }; false }
    }

    suspend fun fetchArchivedTasks() {
        val wid = getWid() ?: return
        val activeId = getActiveId() ?: return
        try {
            val r = api.request("GET", "${base(wid, activeId)}/tasks/archived", ArchivedTasksResponse.serializer())
            // Discard the response if the active board changed during the request; otherwise
            // another board's archive would be shown.
            if (getActiveId() == activeId) _state.update { it.copy(archivedTasks = r.tasks, archivedTotal = r.total) }
        } catch (_: ApiException) { _state.update { it.copy(errorMessage = "Failed to load archived tasks.") } }
    }

    suspend fun createLabel(name: String, color: String? = null): Boolean {
        val wid = getWid() ?: return false
        val activeId = getActiveId() ?: return false
        return try {
            val label = api.request("POST", "${base(wid, activeId)}/labels", BoardLabel.serializer(), buildJsonObject { put("name", name.trim()); color?.let { put("color", it) } })
            // Drop any label with the same id before appending, so a repeated response replaces
            // the entry instead of duplicating it.
            if (getActiveId() == activeId) _state.update { it.copy(labels = it.labels.filterNot { l -> l.id == label.id } + label) }
            true
        } catch (_: ApiException) { _state.update { it.copy(errorMessage = "Failed to create label.") }; false }
    }

    companion object {
        private fun snapshotChannel(workspaceId: String) = "_boards-$workspaceId"

        /**
         * The factory takes currentUserId before accountScope, while the constructor takes them
         * the other way round; the closure receives them in constructor order.
         */
        fun factory(api: ApiClient, cache: DiskCache, currentUserId: () -> String?, accountScope: () -> String?): ViewModelProvider.Factory = BoardViewModelCompanionFactoryClosure(api, cache, accountScope, currentUserId)
    }
}
