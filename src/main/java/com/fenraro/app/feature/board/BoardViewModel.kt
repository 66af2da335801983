/*
 * Holds the board screen's state for one workspace at a time in a single MutableStateFlow, and
 * changes it only through copy-on-update lambdas, so each write starts from the latest value. load
 * switches the workspace and restores a cached snapshot. fetchBoards then picks a board, and
 * fetchBoardDetail loads its columns, fetches labels and members, and writes a new snapshot. Most
 * mutation methods call the REST client first and apply the server's reply only if the same board
 * is still active. Socket events arrive through attach and are routed by handleEvent into
 * applyBoardEvent. Late responses and this device's own move echoes are recognised through shared
 * state: a generation counter, the requested and pending board ids, and the set of tasks being
 * moved.
 */
package com.fenraro.app.feature.board

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.fenraro.app.core.cache.DiskCache
import com.fenraro.app.core.model.MembersResponse
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.network.ApiException
import com.fenraro.app.core.network.nzeroJson
import com.fenraro.app.core.network.userMessage
import com.fenraro.app.core.realtime.SocketEvent
import com.fenraro.app.core.realtime.stringOrNull
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * ViewModel for a workspace's boards: the boards list, the active board's
 * columns and tasks, and the board's realtime events.
 *
 * A single [StateFlow] of an immutable [BoardState].
 */
@OptIn(ExperimentalCoroutinesApi::class)
class BoardViewModel(
    /** Network client used to talk to the server. */
    private val api: ApiClient,
    /** On-disk cache used for board snapshots. */
    private val cache: DiskCache,
    /** Account scope passed to the disk cache when saving snapshots. */
    private val accountScope: () -> String,
    private val backgroundScope: CoroutineScope? = null,
    /** Returns the id of the logged-in user, read fresh on every access. */
    private val currentUserId: () -> String? = { null },
) : ViewModel() {
    // Coroutines for attach and launch run in the injected scope when one was given, otherwise in
    // viewModelScope, which ends when the ViewModel is cleared.
    private val scope get() = backgroundScope ?: viewModelScope
    // Job of the running socket collection; attach checks it to avoid a second collector, and
    // detach cancels it.
    private var attachJob: Job? = null

    // The only writable state. Every change goes through update, which may rerun its lambda if
    // another writer got in first, so those lambdas only compute a new copy.
    private val _state = MutableStateFlow(BoardState())
    val state: StateFlow<BoardState> = _state.asStateFlow()

    // Task IDs this device is moving right now, so its own board.task_moved
    // echo is skipped instead of being applied a second time.
    private val movingTaskIds = mutableSetOf<String>()
    // Board awaiting selection; while set, the board list refresh leaves the active board alone.
    @Volatile
    private var pendingBoardId: String? = null
    // Board the latest detail request was started for.
    @Volatile
    private var requestedBoardId: String? = null
    // Bumped per detail request so a superseded response can be recognised.
    private val detailGeneration = AtomicInteger(0)

    // A detail response is applied only when the workspace has not changed and no newer detail
    // request has started since. For example, a request given generation 3 is dropped once a later
    // call has bumped the counter to 4.
    private fun isCurrentDetail(workspaceId: String, generation: Int): Boolean = _state.value.workspaceId == workspaceId && detailGeneration.get() == generation

    // Marks the board as requested, raises the loading flag and returns a fresh generation. Each
    // caller keeps that number and checks it in isCurrentDetail and in its finally block.
    private fun beginDetailRequest(boardId: String): Int {
        requestedBoardId = boardId
        _state.update {
            it.copy(
                isLoading = true,
            )
        }
        // incrementAndGet keeps generations unique even when two requests begin on different
        // threads.
        return detailGeneration.incrementAndGet()
    }

    // Read from the state on each access, so methods that need a stable value copy it into a local
    // first.
    private val wid: String? get() = _state.value.workspaceId
    private val activeId: String? get() = _state.value.activeBoard?.id

    private fun base(wid: String, boardId: String) = "/workspaces/$wid/boards/$boardId"

    /** Switches to a workspace, restores its cached board snapshot, then refreshes boards and members. */
    suspend fun load(workspaceId: String) {
        // Only a real workspace change resets the state and restores the cache. Calling load again
        // for the same workspace keeps what is shown and only refetches.
        if (_state.value.workspaceId != workspaceId) {
            // Cleared so a request made for the previous workspace does not hold back the cache
            // restore below.
            requestedBoardId = null
            // A fresh BoardState drops the previous workspace's boards, columns, tasks and
            // selection before anything is read for the new one.
            _state.value = BoardState(workspaceId = workspaceId)
            // Restore the cached snapshot before the network fetch.
        BoardSnapshot.serializer().let { serializer ->
            cache.load(serializer, accountScope(), snapshotChannel(workspaceId), SNAPSHOT_KEY)?.let { snapshot ->
                _state.update {
                    // Skip when the workspace changed or the boards already arrived.
                    if (it.workspaceId != workspaceId || it.boards.isNotEmpty()) return@update it
                    // With a board selection in flight or already present, restore only the list.
                    if (requestedBoardId != null || pendingBoardId != null || it.activeBoard != null) {
                        // Keeps a selection that is loading or already loaded, so an older cached
                        // board cannot overwrite a newer one.
                        it.copy(boards = snapshot.boards)
                    } else {
                        // Nothing is selected yet, so the cached active board, its columns, labels
                        // and members are shown until the network replies.
                        it.copy(
                            boards = snapshot.boards,
                            activeBoard = snapshot.activeBoard,
                            columns = snapshot.activeBoard?.columns.orEmpty(),
                            labels = snapshot.labels,
                            members = snapshot.members,
                        )
                    }
                }
            }
        }
        }
        // Both fetches run one after the other in this coroutine. The board list, and the detail
        // request it triggers, finish before workspace members are requested.
        fetchBoards(workspaceId); fetchWorkspaceMembers(workspaceId)
    }

    /** Reload board list; activates the previously active board by identity, then the first. */
    suspend fun fetchBoards(workspaceId: String) {
        _state.update { it.copy(isLoading = true) }
        try {
            // The list replaces the stored boards wholesale. A failure goes to the ApiException
            // branch and keeps the old list.
            val list = api.request("GET", "/workspaces/$workspaceId/boards", BoardsResponse.serializer()).boards
            // A response that arrives after the user switched workspace is dropped. finally still
            // runs, but it only touches state of the same workspace.
            if (_state.value.workspaceId != workspaceId) return
            _state.update { it.copy(boards = list, error = null) }
            // Prefer the current board by identity, then the first returned board. With no board
            // left, clear the old active board.
            val id = activeId; val target = if (pendingBoardId == null) when { id != null && list.any { it.id == id } -> id; else -> list.firstOrNull()?.id } else null
            // With no target and no pending link, a previously active board is cleared because it
            // is no longer in the list. When nothing was active, nothing changes.
            if (target != null) fetchBoardDetail(workspaceId, target)
            else if (pendingBoardId == null && id != null) _state.update { it.copy(activeBoard = null, columns = emptyList()) }
        } catch (e: ApiException) {
            // When no boards are shown yet, the server's user message is surfaced; once boards are
            // on screen, a short generic message is used instead.
            if (_state.value.workspaceId == workspaceId) _state.update { it.copy(error = if (it.boards.isEmpty()) e.userMessage else "Failed to load boards.") }
        } finally {
            // hasLoaded becomes true even on failure, so the screen can tell an empty workspace
            // from one not yet fetched.
            _state.update { if (it.workspaceId == workspaceId) it.copy(isLoading = false, hasLoaded = true) else it }
        }
    }

    // Loads one board's columns and tasks and makes it the active board, then refreshes its labels
    // and members and saves a snapshot. Each call takes a new generation, so when calls overlap
    // only the newest applies its response, handles its errors or clears isLoading.
    suspend fun fetchBoardDetail(workspaceId: String, boardId: String) {
        val requestedBoardId = boardId
        val generation = beginDetailRequest(requestedBoardId)
        try {
            val board = api.request("GET", base(workspaceId, boardId), Board.serializer())
            // Dropped when the workspace changed or another detail request started in the
            // meantime.
            if (!isCurrentDetail(workspaceId, generation)) return
            // True when the same board is being reloaded; then the labels, members and archived
            // tasks already loaded for it are kept. Otherwise they are emptied, so another board's
            // data is not shown while fetchLabels and fetchMembers run.
            val shouldAttachOptions = activeId == requestedBoardId
            _state.update {
                it.copy(
                    error = null,
                    activeBoard = board,
                    columns = board.columns.orEmpty().sortedWith(DetailColumnPositionOrder()),
                    labels = if (shouldAttachOptions) it.labels else emptyList(),
                    members = if (shouldAttachOptions) it.members else emptyList(),
                    archivedTasks = if (shouldAttachOptions) it.archivedTasks else emptyList(),
                    archivedTotal = if (shouldAttachOptions) it.archivedTotal else 0,
                )
            }
            // Labels and members are fetched one after the other once the board is in state,
            // because each stores its result only while this board is still active.
            fetchLabels(workspaceId, requestedBoardId)
            fetchMembers(workspaceId, requestedBoardId)
            // Saved last so the snapshot includes the freshly fetched labels and members.
            saveSnapshot(workspaceId)
        } catch (e: ApiException.Http) {
            if (!isCurrentDetail(workspaceId, generation)) return
            // 404 means the board no longer exists. Any other HTTP status only sets an error and
            // keeps the current state.
            if (e.status == 404) {
                // The board is gone: drop it and fall back to the first remaining board.
                _state.update {
                    // True when nothing is active or the active board is the missing one; a
                    // different active board is left untouched.
                    val isActiveMissing = it.activeBoard == null || it.activeBoard.id == requestedBoardId
                    it.copy(
                        boards = it.boards.filterNot { board -> board.id == requestedBoardId },
                        activeBoard = if (isActiveMissing) null else it.activeBoard,
                        columns = if (isActiveMissing) emptyList() else it.columns,
                    )
                }
                // The recursion ends because each 404 removes one board from the list. Once the
                // list is empty, nothing more is requested.
                if (_state.value.activeBoard == null) {
                    _state.value.boards.firstOrNull()?.let { fetchBoardDetail(workspaceId, it.id) }
                }
            } else {
                _state.update { it.copy(error = "Failed to load board.") }
            }
        } catch (e: ApiException) {
            // For non-HTTP failures, the server's user message is shown only when no board is on
            // screen yet; otherwise a generic one is used.
            if (!isCurrentDetail(workspaceId, generation)) return
            _state.update {
                it.copy(
                    error = if (it.activeBoard == null) e.userMessage else "Failed to load board.",
                )
            }
        } finally {
            // Only the latest request clears the loading flag.
            if (detailGeneration.get() == generation) {
                // While a newer request is still loading, the flag stays raised; that request
                // clears it when it finishes.
                _state.update { it.copy(isLoading = false) }
            }
        }
    }

    // Writes the board list, the active board with its current columns, the labels and the members
    // to disk under this account and workspace. Skipped if the state has moved to another
    // workspace. runCatching swallows any failure while saving, so a cache problem does not fail
    // the caller.
    private suspend fun saveSnapshot(workspaceId: String) {
        val current = _state.value
        if (current.workspaceId != workspaceId) return
        // Columns live separately in state and may have changed since the board was loaded, so
        // they are copied back into the board before saving; load restores them from
        // activeBoard.columns.
        val activeSnapshot = current.activeBoard?.copy(columns = current.columns)
        runCatching {
            cache.save(
                BoardSnapshot(
                    boards = current.boards,
                    activeBoard = activeSnapshot,
                    labels = current.labels,
                    members = current.members,
                ),
                BoardSnapshot.serializer(),
                accountScope(),
                snapshotChannel(workspaceId),
                "boards",
            )
        }
    }

    // Stores labels only if the board is still active when the reply arrives. Failures are ignored
    // and leave the previous labels.
    suspend fun fetchLabels(workspaceId: String, boardId: String) {
        try {
            val res = api.request("GET", "${base(workspaceId, boardId)}/labels", LabelsResponse.serializer())
            if (activeId == boardId) _state.update { it.copy(labels = res.labels) }
        } catch (_: ApiException) {
        }
    }

    // Same rule as fetchLabels: members are stored only for the still-active board, and failures
    // keep the old list.
    suspend fun fetchMembers(workspaceId: String, boardId: String) {
        try {
            val res =
                api.request("GET", "${base(workspaceId, boardId)}/members", BoardMembersResponse.serializer())
            if (activeId == boardId) _state.update { it.copy(members = res.members) }
        } catch (_: ApiException) {
        }
    }

    // Workspace-wide members are checked against the current workspace rather than the board.
    // Failures leave the old list.
    suspend fun fetchWorkspaceMembers(workspaceId: String) {
        try {
            val res = api.request("GET", "/workspaces/$workspaceId/members", MembersResponse.serializer())
            if (wid == workspaceId) _state.update { it.copy(workspaceMembers = res.members) }
        } catch (_: ApiException) {
        }
    }

    // Creates a board, puts it at the front of the list and loads it as the active board. Returns
    // false when no workspace is loaded or the request fails.
    suspend fun createBoard(name: String, description: String?, icon: String?, visibility: String?): Boolean {
        val wid = wid ?: return false
        _state.update { it.copy(isLoading = true, error = null) }
        try {
            val body = buildJsonObject {
                // The name is always trimmed; optional fields are put into the body only when
                // non-null.
                put("name", name.trim())
                description?.let { put("description", it) }
                icon?.let { put("icon", it) }
                visibility?.let { put("visibility", it) }
            }
            val board = api.request("POST", "/workspaces/$wid/boards", Board.serializer(), body)
            // The new board goes first. Filtering by id avoids a duplicate if a refresh already
            // added it.
            _state.update { s ->
                s.copy(
                    boards = listOf(board) + s.boards.filter { it.id != board.id },
                )
            }
            // fetchBoardDetail raises and clears isLoading itself; the finally below clears it
            // once more.
            fetchBoardDetail(wid, board.id)
            // Returning inside try still runs finally, so isLoading is cleared on success too.
            return true
        } catch (e: ApiException) {
            _state.update { it.copy(error = "Failed to create board.") }
        } finally {
            _state.update { it.copy(isLoading = false) }
        }
        // Reached only after the catch branch.
        return false
    }

    // Deletes a board. If it was active, the active board, its columns and the open task are
    // cleared, and the next board in the list is loaded.
    suspend fun deleteBoard(boardId: String): Boolean {
        val wid = wid ?: return false
        try {
            api.send("DELETE", base(wid, boardId))
            _state.update { s ->
                val isActive = s.activeBoard?.id == boardId
                val nextBoards = s.boards.filter { it.id != boardId }
                s.copy(
                    boards = nextBoards,
                    activeBoard = if (isActive) null else s.activeBoard,
                    columns = if (isActive) emptyList() else s.columns,
                    selectedTaskId = if (isActive) null else s.selectedTaskId,
                )
            }
            // Fall through to next board
            val cur = _state.value
            // When the deleted board was active, the first remaining board is loaded, which also
            // saves a snapshot. With no board left, the snapshot is saved directly so the cache
            // stops listing the deleted board.
            if (cur.activeBoard == null) {
                val next = cur.boards.firstOrNull()
                if (next != null) fetchBoardDetail(wid, next.id)
                else saveSnapshot(wid)
            }
            return true
        } catch (e: ApiException) {
            // HTTP errors show the exception's message; any other failure shows a fixed text.
            val msg = (e as? ApiException.Http)?.message ?: "Failed to delete board."
            _state.update { it.copy(error = msg) }
            return false
        }
    }

    // ─── Column mutations ───────────────────────────────────────────────────

    suspend fun createColumn(
        title: String,
        color: String? = null,
        wipLimit: Int? = null,
        isDoneColumn: Boolean? = null,
    ): Boolean {
        // Column mutations need both a workspace and an active board; without either they return
        // false and send nothing.
        val wid = wid ?: return false
        val boardId = activeId ?: return false
        try {
            val body = buildJsonObject {
                put("title", title.trim())
                color?.let { put("color", it) }
                wipLimit?.let { put("wip_limit", it) }
                isDoneColumn?.let { put("is_done_column", it) }
            }
            val column = api.request("POST", "${base(wid, boardId)}/columns", BoardColumn.serializer(), body)
            // The active board may have changed during the request, so the new column is added
            // only if the same board is still shown.
            val cur = activeId
            if (cur == boardId) upsertColumn(column)
            return true
        } catch (e: ApiException) {
            _state.update { it.copy(error = "Failed to create column.") }
            return false
        }
    }

    suspend fun updateColumn(
        columnId: String, title: String? = null, color: String? = null,
        wipLimit: Int? = null, isDoneColumn: Boolean? = null,
    ): Boolean {
        val wid = wid ?: return false
        val boardId = activeId ?: return false
        return try {
            val body = buildJsonObject {
                title?.let { put("title", it.trim()) }
                color?.let { put("color", it) }
                // A non-positive limit clears the WIP limit.
                wipLimit?.let { if (it <= 0) put("wip_limit", JsonNull) else put("wip_limit", it) }
                isDoneColumn?.let { put("is_done_column", it) }
            }
            // PUT sends only the fields given. For example, updateColumn(id, wipLimit = 0) sends
            // {"wip_limit": null} and leaves title and color alone.
            val col = api.request("PUT", "${base(wid, boardId)}/columns/$columnId", BoardColumn.serializer(), body)
            if (activeId == boardId) upsertColumn(col)
            true
        } catch (e: ApiException) {
            _state.update { it.copy(error = "Failed to update column.") }
            false
        }
    }

    suspend fun deleteColumn(columnId: String): Boolean {
        val wid = wid ?: return false
        val boardId = activeId ?: return false
        return try {
            api.send("DELETE", "${base(wid, boardId)}/columns/$columnId")
            if (activeId == boardId) {
                // Tasks inside the removed column disappear from state along with it.
                _state.update { s -> s.copy(columns = s.columns.filterNot { it.id == columnId }) }
            }
            true
        } catch (e: ApiException) {
            _state.update { it.copy(error = (e as? ApiException.Http)?.message ?: "Failed to delete column.") }
            false
        }
    }

    // Inserts or replaces a column, then re-sorts the list with the upsert comparator. An existing
    // column keeps the tasks already loaded for it, while a new column takes the tasks it came
    // with.
    private fun upsertColumn(col: BoardColumn) {
        _state.update { s ->
            val existing = s.columns.firstOrNull { it.id == col.id }
            // Keep the tasks already loaded for an existing column.
            val normalized = col.copy(tasks = existing?.tasks ?: col.tasks)
            val next =
                if (existing != null) s.columns.map { if (it.id == col.id) normalized else it }
                else s.columns + normalized
            s.copy(columns = next.sortedWith(UpsertColumnPositionOrder()))
        }
    }

    // Creates a task in a column and appends it there. Returns false without a workspace or active
    // board, or when the request fails.
    suspend fun createTask(
        columnId: String,
        title: String,
        description: String? = null,
        priority: TaskPriority? = null,
    ): Boolean {
        val wid = wid ?: return false
        val boardId = activeId ?: return false
        _state.update { it.copy(error = null) }
        return try {
            val body = buildJsonObject {
                put("title", title.trim())
                put("column_id", columnId)
                // Blank descriptions are left out, and the title is always trimmed.
                if (!description.isNullOrBlank()) put("description", description)
                // wire is the form of the priority that is sent in the body.
                priority?.let { put("priority", it.wire) }
            }
            val task = api.request("POST", "${base(wid, boardId)}/tasks", BoardTask.serializer(), body)
            if (activeId == boardId) {
                // A socket event may have inserted the task before the reply arrives, so an id
                // already on the board skips the append.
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

    // Sends the patch and applies the returned task through replaceTask, which also moves the task
    // when its column changed.
    suspend fun updateTask(taskId: String, patch: TaskPatch): Boolean {
        val wid = wid ?: return false
        val s = activeId ?: return false
        _state.update { it.copy(error = null) }
        return try {
            val task =
                api.request<BoardTask>("PUT", "${base(wid, s)}/tasks/$taskId", deserializer = BoardTask.serializer(), body = patch.toJson())
            if (activeId == s) replaceTask(task)
            true
        } catch (_: ApiException) {
            _state.update { it.copy(error = "Failed to update task.") }
            false
        }
    }

    suspend fun deleteTask(taskId: String): Boolean {
        val wid = wid ?: return false
        val s = activeId ?: return false
        _state.update { it.copy(error = null) }
        return try {
            api.send("DELETE", "${base(wid, s)}/tasks/$taskId")
            // Applied without checking the active board. removeTask only drops the id where it
            // appears, and it also closes the detail if this task is selected.
            removeTask(taskId)
            true
        } catch (_: ApiException) {
            _state.update { it.copy(error = "Failed to delete task.") }
            false
        }
    }

    // Moves a task locally at once, sends the move, then places the task where the server says; on
    // failure it goes back to its old index. Returns false right away if a move of the same task
    // is already running or the target column is not loaded.
    suspend fun moveTask(taskId: String, toColumnId: String, position: Int): Boolean {
        val wid = wid ?: return false
        val s = activeId ?: return false
        // Only one move per task may be in flight at a time.
        val alreadyMoving = synchronized(movingTaskIds) { !movingTaskIds.add(taskId) }
        if (alreadyMoving) return false
        try {
            // Checked inside try so that finally still removes the id from movingTaskIds on this
            // early return.
            if (_state.value.columns.none { it.id == toColumnId }) {
                _state.update { it.copy(error = "The destination column is no longer available.") }
                return false
            }
            _state.update { it.copy(error = null) }

            val current = _state.value
            // The source column and index are captured before the local move, so a failed request
            // can restore them.
            val fromColumn = current.columns.firstOrNull { column -> column.tasks.any { it.id == taskId } }
            val oldIndex = fromColumn?.tasks?.indexOfFirst { it.id == taskId }
            val existing = current.allTasks.find { it.id == taskId }
            // Negative positions become 0; positions past the end are clamped later inside
            // placeTask.
            val pos = position.coerceAtLeast(0)
            // Move the task locally before the server confirms it.
            existing?.let { placeTask(it.copy(column = toColumnId, position = pos), toColumnId, pos) }

            try {
                val body = buildJsonObject {
                    put("column_id", toColumnId)
                    put("position", pos)
                }
                val task = api.request<BoardTask>(
                    "PUT", "${base(wid, s)}/tasks/$taskId/move", deserializer = BoardTask.serializer(), body = body
                )
                // The server's column and position take precedence; each falls back to the
                // requested value if the reply omits it.
                if (activeId == s) placeTask(task, task.column ?: toColumnId, task.position ?: pos)
                return true
            } catch (_: ApiException) {
                if (activeId == s) {
                    // Put the task back where it was before the local move.
                    val movedTask = _state.value.allTasks.find { it.id == taskId }
                    // Rollback needs all of these values. A task that was not on the board before
                    // the move is left as is, and so is one that has vanished since. Example: a
                    // task at index 2 of column A that was moved to B goes back into A at index 2,
                    // with its old column and position fields.
                    if (movedTask != null && existing != null && fromColumn != null && oldIndex != null && oldIndex >= 0) {
                        placeTask(movedTask.copy(column = existing.column, position = existing.position), fromColumn.id, oldIndex)
                    }
                    _state.update { it.copy(error = "Failed to move task.") }
                }
                return false
            }
        } finally {
            // Runs on every exit, including the early returns and cancellation, so no task stays
            // locked.
            synchronized(movingTaskIds) { movingTaskIds.remove(taskId) }
        }
    }

    // Archives through the archive endpoint, removes the task from its column, closes its detail
    // and prepends it to the archived list.
    suspend fun archiveTask(taskId: String): Boolean {
        val wid = wid ?: return false
        val activeId = activeId ?: return false
        _state.update { it.copy(error = null) }
        return try {
            val archived = api.request("POST", "${base(wid, activeId)}/tasks/$taskId/archive", BoardTask.serializer(), buildJsonObject { put("action", "archive") })
            removeTask(taskId)
            // Prepend to the archive list unless the task is already listed there
            _state.update { s -> if (s.archivedTasks.any { it.id == taskId }) s else s.copy(archivedTasks = listOf(archived) + s.archivedTasks, archivedTotal = s.archivedTotal + 1) }
            true
        } catch (_: ApiException) { _state.update { it.copy(error = "Failed to archive task.") }; false }
    }

    // Restores an archived task into the column named in the reply, drops it from the archived
    // list, and updates the detached copy if that task is open that way.
    suspend fun unarchiveTask(taskId: String): Boolean {
        val wid = wid ?: return false
        val activeId = activeId ?: return false
        return try {
            val restored = api.request("POST", "${base(wid, activeId)}/tasks/$taskId/archive", BoardTask.serializer(), buildJsonObject { put("action", "unarchive") })
            if (activeId != activeId) return true
            // The task is appended only if its column is loaded and does not already hold it.
            // archivedTotal is kept from going below zero.
            _state.update { s -> s.copy(
                columns = s.columns.map { if (it.id == restored.column && it.tasks.none { t -> t.id == restored.id }) it.copy(tasks = it.tasks + restored) else it },
                archivedTasks = s.archivedTasks.filter { it.id != taskId },
                archivedTotal = (s.archivedTotal - 1).coerceAtLeast(0),
                detachedTask = if (s.detachedTask?.id == taskId) restored else s.detachedTask,
            ) }
            true
        } catch (_: ApiException) { _state.update { it.copy(error = "Failed to unarchive task.") }; false }
    }

    // Replaces the archived list and total with the server's reply. this.activeId re-reads the
    // live board, while the local holds the board the request was made for.
    suspend fun fetchArchivedTasks() {
        val wid = wid ?: return
        val activeId = activeId ?: return
        try {
            val r = api.request("GET", "${base(wid, activeId)}/tasks/archived", ArchivedTasksResponse.serializer())
            if (this.activeId == activeId) _state.update { it.copy(archivedTasks = r.tasks, archivedTotal = r.total) }
        } catch (_: ApiException) { _state.update { it.copy(error = "Failed to load archived tasks.") } }
    }

    suspend fun createLabel(name: String, color: String? = null): Boolean {
        val wid = wid ?: return false
        val activeId = activeId ?: return false
        return try {
            val label = api.request("POST", "${base(wid, activeId)}/labels", BoardLabel.serializer(), buildJsonObject { put("name", name.trim()); color?.let { put("color", it) } })
            // Filtering by id first keeps a single entry when the label is already in the list;
            // the label is then appended at the end.
            if (this.activeId == activeId) _state.update { it.copy(labels = it.labels.filterNot { l -> l.id == label.id } + label) }
            true
        } catch (_: ApiException) { _state.update { it.copy(error = "Failed to create label.") }; false }
    }

    // Deletes a label, then strips it from the label list and from every task that carried it.
    suspend fun deleteLabel(labelId: String): Boolean {
        val wid = wid ?: return false
        val activeId = activeId ?: return false
        try {
            api.send("DELETE", base(wid, activeId) + "/labels/$labelId")
        } catch (_: ApiException) {
            _state.update { it.copy(error = "Failed to delete label.") }
            return false
        }
        // Applied after the request succeeds, to whatever board is active at that moment.
        _state.update { s ->
            s.copy(
                labels = s.labels.filter { it.id != labelId },
                columns = s.columns.map { col ->
                    col.copy(tasks = col.tasks.map { task ->
                        task.copy(labels = task.labels.filter { it.labelId != labelId })
                    })
                },
            )
        }
        return true
    }
    // Selects a task and clears the previous task's comments and agent runs before fetching, so
    // the panel starts empty. A detached copy is kept only if it is this task.
    suspend fun openTask(taskId: String) {
        _state.update { it.copy(
            selectedTaskId = taskId,
            detachedTask = if (it.detachedTask?.id == taskId) it.detachedTask else null,
            comments = emptyList(),
            agentRuns = emptyList(),
        ) }
        // Comments first, then agent runs, one after the other in the caller's coroutine.
        fetchComments(taskId)
        fetchAgentRuns(taskId)
    }
    fun closeTask() {
        _state.update { it.copy(
            selectedTaskId = null, detachedTask = null, comments = emptyList(),
            agentRuns = emptyList(),
        ) }
    }

    // Loads a task's comments and stores them in chronological order, but only if that task is
    // still selected when the reply arrives.
    suspend fun fetchComments(taskId: String) {
        val wid = wid ?: return
        val activeId = activeId ?: return
        _state.update { it.copy(isLoadingComments = true) }
        try {
            val response = api.request(
                "GET",
                base(wid, activeId) + "/tasks/$taskId/comments",
                CommentsResponse.serializer(),
            )
            _state.update { s ->
                if (s.selectedTaskId == taskId) {
                    s.copy(comments = response.comments.chronological())
                } else {
                    s
                }
            }
        } catch (_: ApiException) {
            _state.update { it.copy(error = "Failed to load comments.") }
        } finally {
            // Cleared in finally on success and failure alike.
            _state.update { it.copy(isLoadingComments = false) }
        }
    }
    // Posts a non-blank comment. The comment joins the list if the task is selected, and the
    // task's comment count on the board goes up.
    suspend fun addComment(taskId: String, content: String): Boolean {
        val wid = wid ?: return false
        val activeId = activeId ?: return false
        if (content.isBlank()) return false
        _state.update { it.copy(error = null) }
        try {
            val body = buildJsonObject { put("content", content) }
            val comment = api.request(
                "POST",
                base(wid, activeId) + "/tasks/$taskId/comments",
                BoardTaskComment.serializer(),
                body,
            )
            // The id check leaves the state unchanged for a comment that is already present, so it
            // is neither added nor counted twice.
            _state.update { s ->
                // Comment already present: leave the state unchanged.
                if (s.comments.any { it.id == comment.id }) return@update s
                // Comments are merged only for the selected task, but the count on the board is
                // raised either way. A missing count is treated as 0, so the first comment sets it
                // to 1.
                val updatedComments =
                    if (s.selectedTaskId == taskId) (s.comments + comment).chronological() else s.comments
                s.copy(
                    comments = updatedComments,
                    columns = s.columns.map { column ->
                        column.copy(tasks = column.tasks.map { t ->
                            if (t.id == taskId) t.copy(commentCount = (t.commentCount ?: 0) + 1) else t
                        })
                    },
                )
            }
            return true
        } catch (_: ApiException) {
            _state.update { it.copy(error = "Failed to add comment.") }
            return false
        }
    }

    /**
     * Fetches the agent execution runs for a task and stores them on the
     * board state.
     */
    suspend fun fetchAgentRuns(taskId: String) {
        // Runs are stored, or emptied on error, only while this task is still selected; the
        // isLoadingAgentRuns flag is cleared in every case.
        val wid   = wid     ?: return
        val boardId = activeId ?: return
        _state.update { it.copy(isLoadingAgentRuns = true) }
        try {
            val resp = api.request("GET", "${base(wid, boardId)}/tasks/$taskId/agent-runs", AgentRunsResponse.serializer())
            val runs = resp.agentRuns
            _state.update { s ->
                if (s.selectedTaskId == taskId) s.copy(agentRuns = runs) else s
            }
        } catch (_: ApiException) {
            // On API errors the runs panel is shown empty
            _state.update { s ->
                if (s.selectedTaskId == taskId) s.copy(agentRuns = emptyList()) else s
            }
        } finally {
            _state.update { it.copy(isLoadingAgentRuns = false) }
        }
    }

    // --- Deep links ----------------------------------------------------------

    /**
     * Opens [boardId], loading it unless it is already the active board with columns,
     * then opens [taskId] if given, from the loaded tasks or by fetching it.
     */
    suspend fun openFromLink(boardId: String, taskId: String?) {
        // Without a loaded workspace, a deep link does nothing.
        val wid = wid ?: return
        // While this is set, fetchBoards does not choose a board and load restores no cached
        // active board, so neither replaces the linked board mid-load.
        pendingBoardId = boardId
        try {
            // Skips the network when the linked board is already active with its columns loaded.
            if (!(activeId == boardId && _state.value.columns.isNotEmpty())) {
                // Uses the same generation counter as fetchBoardDetail, so whichever request
                // started last is the one applied.
                val requestId = beginDetailRequest(boardId)
                try {
                    val board = api.request("GET", base(wid, boardId), Board.serializer())
                    if (!isCurrentDetail(wid, requestId)) return
                    // Labels and members still belong to the previous board, so they are emptied
                    // until fetchLabels and fetchMembers fill them. selectedColumn goes back to
                    // the first column.
                    _state.update {
                        it.copy(
                            activeBoard = board,
                            columns = (board.columns ?: emptyList())
                                .sortedWith(LinkColumnPositionOrder()),
                            labels = emptyList(),
                            members = emptyList(),
                            selectedColumn = 0
                        )
                    }
                    fetchLabels(wid, boardId)
                    fetchMembers(wid, boardId)
                } catch (e: ApiException.Http) {
                    if (!isCurrentDetail(wid, requestId)) return
                    // 403 and 404 become a notice rather than an error, worded for the task when
                    // one was linked.
                    if (e.status != 403 && e.status != 404) {
                        _state.update { it.copy(error = "Failed to load board.") }
                    } else {
                        notice(
                            if (taskId == null) "That board\u2019t available to you.".let { "That board isn\u2019t available to you." }
                            else "That task isn\u2019t available to you."
                        )
                    }
                    // Returning still runs both finally blocks, so isLoading and pendingBoardId
                    // are reset.
                    return
                } catch (e: ApiException) {
                    if (isCurrentDetail(wid, requestId)) {
                        _state.update { it.copy(error = "Failed to load board.") }
                    }
                    return
                } finally {
                    // Only the request that is still current may clear the loading flag.
                    if (detailGeneration.get() == requestId) {
                        _state.update { it.copy(isLoading = false) }
                    }
                }
            }

            // The board list is fetched only when none is loaded. pendingBoardId is still set, so
            // that fetch does not change the active board.
            if (_state.value.boards.isEmpty()) fetchBoards(wid)

            if (taskId != null && wid == wid && activeId == boardId) {
                // Ids are compared in lower case with Locale.ROOT, so a link that differs only in
                // letter case still finds the task, independent of the device locale.
                val needle = taskId.lowercase(Locale.ROOT)
                val task = _state.value.allTasks.firstOrNull { it.id.lowercase(Locale.ROOT) == needle }
                if (task != null) {
                    // A task already on the board is opened directly, without a request.
                    openTask(task.id)
                    return
                }
                try {
                    // A task not found in the loaded columns is fetched on its own.
                    val fetched = api.request("GET", base(wid, boardId) + "/tasks/" + taskId, BoardTask.serializer())
                    if (wid == wid && activeId == boardId) {
                        // Stored as detachedTask so the detail can show it; openTask keeps that
                        // copy because the ids match.
                        _state.update { it.copy(detachedTask = fetched) }
                        openTask(fetched.id)
                    }
                } catch (e: ApiException.Http) {
                    if (wid == wid) {
                        if (e.status != 403 && e.status != 404) {
                            _state.update { it.copy(error = "That task couldn\u2019t be opened.") }
                        } else {
                            notice("That task isn\u2019t available to you.")
                        }
                    }
                } catch (e: ApiException) {
                    _state.update { it.copy(error = "That task couldn\u2019t be opened.") }
                }
            }
        } finally {
            // Always cleared, so board list refreshes resume choosing the active board once the
            // link completes or fails.
            pendingBoardId = null
        }
    }

    // A notice is a one-off message that stays in state until clearNotice is called.
    private fun notice(message: String) {
        _state.update { it.copy(notice = message) }
    }

    fun clearNotice() {
        _state.update { it.copy(notice = null) }
    }

    fun clearError() {
        _state.update { it.copy(error = null) }
    }

    /**
     * Starts handling socket [events], unless a previous attach is still active.
     */
    fun attach(events: Flow<SocketEvent>) {
        // A second attach while the first collection is still running is ignored, so each event is
        // handled once.
        if (attachJob?.isActive == true) return
        attachJob = scope.launch(block = ForwardBoardEvents(events, this))
    }

    // Stops collecting; a later attach starts a new collection.
    fun detach() {
        attachJob?.cancel()
        attachJob = null
    }

    // Routes one socket event. Resync and board list events trigger refetches; all other types are
    // applied to the active board, and only when their board_id matches it.
    suspend fun handleEvent(event: SocketEvent) {
        val workspaceId = wid ?: return
        when (event.type) {
            "workspace.resync" -> {
                // A requested board is preferred over the shown one, so a resync during a board
                // switch reloads the board being switched to.
                val target = requestedBoardId ?: activeId
                if (target != null) fetchBoardDetail(workspaceId, target)
                else fetchBoards(workspaceId)
            }
            "board.unsubscribed" -> {
                val unsubscribedId = event.payload["board_id"]?.stringOrNull()
                // Only revoked access to the board on screen triggers a reaction; the list refresh
                // then picks another board or clears the active one.
                if (unsubscribedId == activeId &&
                    event.payload["reason"]?.stringOrNull() == "access_revoked"
                ) {
                    notice("You no longer have access to this board.")
                    fetchBoards(workspaceId)
                }
            }
            "board.board_created", "board.board_deleted" -> {
                // The workspace id is looked up under two keys. With neither present, the event is
                // taken to concern this workspace.
                val eventWorkspaceId = event.data["workspace_id"]?.stringOrNull()
                    ?: event.data["workspace"]?.stringOrNull()
                // Events for another workspace are ignored.
                if (eventWorkspaceId != null && eventWorkspaceId != workspaceId) return
                fetchBoards(workspaceId)
            }
            else -> {
                // Events without a board_id are dropped.
                val boardId = event.payload["board_id"]?.stringOrNull() ?: return
                if (boardId != activeId) return
                applyBoardEvent(event.type, event.data, event.userId)
            }
        }
    }

    // Applies a realtime board event to local state. Tasks and columns are decoded leniently, and
    // a payload that fails to decode is ignored, so one malformed event does not end the
    // collector.
    private fun applyBoardEvent(type: String, data: JsonObject, actorId: String?) {
        when (type) {
            "board.task_created", "board.task_updated" -> {
                val task = decodeTask(data["task"]) ?: return
                // An update that archives the task removes it from the columns without closing its
                // open detail, and refreshes the detached copy if the task is shown that way.
                if (task.archivedAt != null) {
                    removeTask(task.id, false)
                    _state.update {
                        if (it.detachedTask?.id == task.id) it.copy(detachedTask = task) else it
                    }
                    return
                }
                val existsOnBoard = _state.value.allTasks.any { it.id == task.id }
                if (existsOnBoard) {
                    // Already known: update its content in place.
                    replaceTask(task)
                } else {
                    // New to this client: place it in its column.
                    val columnId = task.column
                        ?: data["column_id"]?.stringOrNull()
                        ?: return
                    // A task without a position goes to the end, because placeTask clamps
                    // Int.MAX_VALUE to the column's size.
                    placeTask(task, columnId = columnId, position = task.position ?: Int.MAX_VALUE)
                }
            }
            "board.task_moved" -> {
                val task = decodeTask(data["task"]) ?: return
                // Echoes are skipped only for this user's own moves, and only while the move
                // request is still in flight. Moves by others, or echoes arriving after the
                // request finished, are applied.
                val actor = currentUserId()
                if (actor != null && actorId == actor) {
                    val skipMine = synchronized(movingTaskIds) { task.id in movingTaskIds }
                    if (skipMine) return
                }
                // The target column comes from the payload first, then from the task itself;
                // without either, the event is ignored.
                val targetColumnId = data["to_column_id"]?.stringOrNull()
                    ?: task.column
                    ?: return
                // The position comes from the payload if it is an integer primitive, else from the
                // task, else it is the top of the column.
                val targetPosition = (data["position"] as? JsonPrimitive)?.intOrNull
                    ?: task.position
                    ?: 0
                placeTask(task, columnId = targetColumnId, position = targetPosition)
            }
            "board.task_deleted" -> {
                val taskId = data["task_id"]?.stringOrNull() ?: return
                // The notice is set before removing, since removeTask also closes the selected
                // task's detail.
                if (_state.value.selectedTaskId == taskId) notice("This task was deleted.")
                removeTask(taskId)
            }
            "board.column_updated", "board.column_created" ->
                decodeColumn(data["column"])?.let { upsertColumn(it) }
            "board.column_deleted" -> {
                val columnId = data["column_id"]?.stringOrNull() ?: return
                _state.update { it.copy(columns = it.columns.filterNot { col -> col.id == columnId }) }
            }
            "board.columns_reordered" -> {
                // Builds a map from id to position out of the payload, skipping entries without an
                // id or an integer position; columns not mentioned keep their old position.
                // Example: [{"id":"a","position":2},{"id":"b"}] updates only a, to 2.
                val columns = data["columns"] as? JsonArray ?: return
                val positions = columns.mapNotNull { element ->
                    val obj = element as? JsonObject ?: return@mapNotNull null
                    val id = obj["id"]?.stringOrNull() ?: return@mapNotNull null
                    // runCatching turns a missing key (the !!) or a non-integer value into null.
                    val position = runCatching {
                        obj["position"]!!.jsonPrimitive.int
                    }.getOrNull() ?: return@mapNotNull null
                    id to position
                }.toMap()
                _state.update {
                    it.copy(columns = it.columns.map { column ->
                        positions[column.id]?.let { p -> column.copy(position = p) } ?: column
                    }.sortedWith(EventColumnPositionOrder<BoardColumn>()))
                }
            }
            else -> Unit // Other event types leave the board untouched.
        }
    }

    // Decoding errors become null, so callers simply return.
    private fun decodeTask(element: JsonElement?): BoardTask? {
        if (element == null) return null
        return runCatching { nzeroJson.decodeFromJsonElement(BoardTask.serializer(), element) }.getOrNull()
    }

    // Same lenient decoding as decodeTask, applied to columns.
    private fun decodeColumn(element: JsonElement?): BoardColumn? {
        if (element == null) return null
        return runCatching { nzeroJson.decodeFromJsonElement(BoardColumn.serializer(), element) }.getOrNull()
    }

    // Removes the task from whichever column holds it and inserts it into columnId at position,
    // clamped to 0..size of that column without the task. Example: position 5 in a column holding
    // 3 other tasks puts the task last, at index 3. If the target column is not loaded, nothing
    // changes and the task stays where it was.
    private fun placeTask(task: BoardTask, columnId: String, position: Int) {
        _state.update { current ->
            if (current.columns.none { it.id == columnId }) return@update current
            val columns = current.columns.map { column ->
                val withoutTask = column.tasks.filterNot { it.id == task.id }
                if (column.id == columnId) {
                    val insertAt = position.coerceIn(0, withoutTask.size)
                    column.copy(tasks = withoutTask.take(insertAt) + task + withoutTask.drop(insertAt))
                } else if (withoutTask.size != column.tasks.size) {
                    column.copy(tasks = withoutTask)
                } else {
                    column
                }
            }
            // A detached copy of the same task is dropped, since the task now lives on the board.
            current.copy(
                columns = columns,
                detachedTask = current.detachedTask?.takeUnless { it.id == task.id },
            )
        }
    }

    /** Put an updated task into the board state, moving it when its column changed. */
    private fun replaceTask(task: BoardTask) = _state.update { s ->
        // Move when the task now names another existing column; otherwise update the task in place.
        val sourceColumn = s.columns.find { c -> c.tasks.any { it.id == task.id } }
        val target = task.column
        // A move happens only when the task is on the board and names a loaded column other than
        // its current one. In every other case the task is updated in place wherever it is found,
        // including the archived list and a detached copy.
        val moving = sourceColumn != null && target != null && target != sourceColumn.id &&
            s.columns.any { it.id == target }
        if (!moving) {
            s.copy(
                columns = s.columns.map { col -> col.copy(tasks = col.tasks.map { if (it.id == task.id) task else it }) },
                archivedTasks = s.archivedTasks.map { if (it.id == task.id) task else it },
                detachedTask = if (s.detachedTask?.id == task.id) task else s.detachedTask,
            )
        } else {
            // Without a position the task is appended, since Int.MAX_VALUE is clamped to the
            // column's size.
            val pos = task.position ?: Int.MAX_VALUE
            s.copy(columns = s.columns.map { col ->
                val without = col.tasks.filterNot { it.id == task.id }
                if (col.id == target) {
                    val idx = pos.coerceIn(0, without.size)
                    col.copy(tasks = without.subList(0, idx) + task + without.subList(idx, without.size))
                } else {
                    col.copy(tasks = without)
                }
            })
        }
    }

    /** Remove a task from the board columns and, if requested, close its open detail. */
    private fun removeTask(taskId: String, closeDetail: Boolean = true) = _state.update { s ->
        val closing = closeDetail && s.selectedTaskId == taskId
        // Columns without the task keep their instance. Closing clears the selection and any
        // detached copy together.
        s.copy(
            columns = s.columns.map { col -> if (col.tasks.any { it.id == taskId }) col.copy(tasks = col.tasks.filterNot { it.id == taskId }) else col },
            selectedTaskId = if (closing) null else s.selectedTaskId,
            detachedTask = if (closing) null else s.detachedTask,
        )
    }

    /** Run [block] with this ViewModel in its coroutine scope. */
    fun launch(block: suspend (BoardViewModel) -> Unit) {
        // Runs the block in the same scope that attach uses.
        scope.launch(block = RunBoardBlock(block, this))
    }

    companion object {
        /**
         * Key under which the snapshot is saved and loaded; saveSnapshot passes the same literal.
         */
        private const val SNAPSHOT_KEY = "boards"

        /**
         * Each workspace gets its own cache channel, so snapshots of different workspaces are kept
         * under separate channels.
         */
        private fun snapshotChannel(workspaceId: String) = "_boards-$workspaceId"

        /**
         * The arguments are reordered when forwarded: the factory receives accountScope before
         * currentUserId.
         */
        fun factory(
            api: ApiClient,
            cache: DiskCache,
            currentUserId: () -> String?,
            accountScope: () -> String,
        ): ViewModelProvider.Factory = BoardViewModelFactory(api, cache, accountScope, currentUserId)
    }
}
