package com.fenraro.app.feature.board

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.fenraro.app.core.cache.DiskCache
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.network.nzeroJson
import com.fenraro.app.core.realtime.SocketEvent
import com.fenraro.app.core.realtime.stringOrNull
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * ViewModel for a workspace's boards: the boards list, the active board's
 * columns and tasks, and the board's realtime events.
 *
 * A single [StateFlow] of an immutable [BoardState].
 */
class BoardViewModel(
    private val api: ApiClient,
    private val cache: DiskCache,
    private val accountScope: () -> String,
    private val currentUserId: () -> String?,
) : ViewModel() {

    private val _state = MutableStateFlow(BoardState())
    val state: StateFlow<BoardState> = _state.asStateFlow()
    private var attachJob: Job? = null

    // Board the user last asked for; a workspace resync re-fetches it ahead
    // of the active one.
    @Volatile
    private var requestedBoardId: String? = null

    // Task IDs this device is moving right now, so its own board.task_moved
    // echo is skipped instead of being applied a second time.
    private val movingTaskIds = mutableSetOf<String>()

    private fun notice(message: String) {
        _state.update { it.copy(message = message) }
    }

    fun clearNotice() {
        _state.update { it.copy(message = null) }
    }

    fun clearError() {
        _state.update { it.copy(error = null) }
    }

    /**
     * Starts handling socket [events], unless a previous attach is still active.
     */
    fun attach(events: Flow<SocketEvent>) {
        // Attaching again while the job is running does nothing, so events are never collected
        // twice.
        if (attachJob?.isActive == true) return
        attachJob = scope.launch(block = BoardViewModelAttachClosure(events, this))
    }

    fun detach() {
        attachJob?.cancel()
        attachJob = null
    }

    suspend fun handleEvent(event: SocketEvent) {
        // Without a workspace, every event is ignored.
        val workspaceId = wid ?: return
        when (event.type) {
            "workspace.resync" -> {
                // The board the user last requested takes priority over the active one. If neither
                // is set, only the boards list is refreshed.
                val target = requestedBoardId ?: activeId
                if (target != null) fetchBoardDetail(workspaceId, target)
                else fetchBoards(workspaceId)
            }
            "board.unsubscribed" -> {
                val unsubscribedId = event.payload["board_id"].stringOrNull()
                // Losing access to some other board, or an unsubscribe for a different reason,
                // leaves the state unchanged.
                if (unsubscribedId == activeId &&
                    event.payload["reason"].stringOrNull() == "access_revoked"
                ) {
                    notice("You no longer have access to this board.")
                    fetchBoards(workspaceId)
                }
            }
            "board.board_created", "board.board_deleted" -> {
                val eventWorkspaceId = event.data["workspace_id"].stringOrNull()
                    ?: event.data["workspace"].stringOrNull()
                // Events for another workspace are ignored.
                if (eventWorkspaceId != null && eventWorkspaceId != workspaceId) return
                fetchBoards(workspaceId)
            }
            else -> {
                val boardId = event.payload["board_id"].stringOrNull() ?: return
                // Board events are applied only to the active board. Events for other boards are
                // dropped.
                if (boardId != activeId) return
                applyBoardEvent(event.type, event.data, event.userId)
            }
        }
    }

    private fun applyBoardEvent(type: String, data: JsonObject, actorId: String?) {
        when (type) {
            "board.task_created", "board.task_updated" -> {
                val task = decodeTask(data["task"]) ?: return
                // An archived task leaves the columns. If it is the detached task, that copy is
                // refreshed so it shows the archived state.
                if (task.archivedAt != null) {
                    removeTask(task.id, false)
                    _state.update {
                        if (it.detachedTask?.id == task.id) it.copy(detachedTask = task) else it
                    }
                    return
                }
                // This checks every task on the board, not only the target column, so that an
                // update to a known task never inserts a second copy.
                val existsOnBoard = _state.value.allTasks.any { it.id == task.id }
                if (existsOnBoard) {
                    // Already known: update its content in place.
                    replaceTask(task)
                } else {
                    // New to this client: place it in its column.
                    val columnId = task.column
                        ?: data["column_id"].stringOrNull()
                        ?: return
                    // A new task that has no position is appended at the end of its column.
                    placeTask(task, columnId = columnId, position = task.position ?: Int.MAX_VALUE)
                }
            }
            "board.task_moved" -> {
                val task = decodeTask(data["task"]) ?: return
                val actor = currentUserId()
                // Only this user's own echo for a task that is still in movingTaskIds is dropped.
                // Moves by other users, and this user's moves from other devices, are applied.
                if (actor != null && actorId == actor) {
                    val skipMine = synchronized(movingTaskIds) { task.id in movingTaskIds }
                    if (skipMine) return
                }
                val targetColumnId = data["to_column_id"].stringOrNull()
                    ?: task.column
                    ?: return
                // The event's position takes precedence over the task's own position, and the
                // fallback is the top of the column (0).
                val targetPosition = (data["position"] as? JsonPrimitive)?.intOrNull
                    ?: task.position
                    ?: 0
                placeTask(task, columnId = targetColumnId, position = targetPosition)
            }
            "board.task_deleted" -> {
                val taskId = data["task_id"].stringOrNull() ?: return
                // The notice is set before the removal, while selectedTaskId still refers to the
                // deleted task.
                if (_state.value.selectedTaskId == taskId) notice("This task was deleted.")
                removeTask(taskId)
            }
            "board.column_updated", "board.column_created" ->
                decodeColumn(data["column"])?.let { upsertColumn(it) }
            "board.column_deleted" -> {
                val columnId = data["column_id"].stringOrNull() ?: return
                _state.update { it.copy(columns = it.columns.filterNot { col -> col.id == columnId }) }
            }
            "board.columns_reordered" -> {
                val columns = data["columns"] as? JsonArray ?: return
                val positions = columns.mapNotNull { element ->
                    val obj = element as? JsonObject ?: return@mapNotNull null
                    val id = obj["id"].stringOrNull() ?: return@mapNotNull null
                    // Entries that lack a position, or whose position is not an integer, are
                    // skipped. Those columns keep their current position.
                    val position = runCatching {
                        obj["position"]!!.jsonPrimitive.int
                    }.getOrNull() ?: return@mapNotNull null
                    id to position
                }.toMap()
                // Columns that are missing from the payload keep their old position, and the whole
                // list is then re-sorted.
                _state.update {
                    it.copy(columns = it.columns.map { column ->
                        positions[column.id]?.let { p -> column.copy(position = p) } ?: column
                    }.sortedWith(BoardViewModelApplyBoardEventLambdaInlinedSortedByClosure5x1<BoardColumn>()))
                }
            }
            else -> Unit // Other event types leave the board untouched.
        }
    }

    private fun decodeTask(element: JsonElement?): BoardTask? {
        if (element == null) return null
        // A malformed payload decodes to null, and the event is then ignored rather than throwing.
        return runCatching { nzeroJson.decodeFromJsonElement(BoardTask.serializer(), element) }.getOrNull()
    }

    private fun decodeColumn(element: JsonElement?): BoardColumn? {
        if (element == null) return null
        return runCatching { nzeroJson.decodeFromJsonElement(BoardColumn.serializer(), element) }.getOrNull()
    }

    private fun placeTask(task: BoardTask, columnId: String, position: Int) {
        _state.update { current ->
            if (current.columns.none { it.id == columnId }) return@update current
            val columns = current.columns.map { column ->
                val withoutTask = column.tasks.filterNot { it.id == task.id }
                if (column.id == columnId) {
                    // Clamps the requested position into the column, so Int.MAX_VALUE appends at
                    // the end and a negative index goes to the front. For example, a position of 7
                    // in a column that holds 3 other tasks inserts at index 3.
                    val insertAt = position.coerceIn(0, withoutTask.size)
                    column.copy(tasks = withoutTask.take(insertAt) + task + withoutTask.drop(insertAt))
                } else if (withoutTask.size != column.tasks.size) {
                    column.copy(tasks = withoutTask)
                } else {
                    column
                }
            }
            current.copy(
                columns = columns,
                detachedTask = current.detachedTask?.takeUnless { it.id == task.id },
            )
        }
    }

    companion object {
        private fun snapshotChannel(workspaceId: String): String = "_boards-$workspaceId"

        fun factory(
            api: ApiClient,
            cache: DiskCache,
            currentUserId: () -> String?,
            accountScope: () -> String,
        ): ViewModelProvider.Factory =
            BoardViewModelCompanionFactoryClosure(api, cache, accountScope, currentUserId)
    }
}
