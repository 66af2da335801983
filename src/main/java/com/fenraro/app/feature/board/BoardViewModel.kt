package com.fenraro.app.feature.board

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.fenraro.app.core.cache.DiskCache
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.network.ApiException
import com.fenraro.app.core.network.getUserMessage
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

@OptIn(ExperimentalCoroutinesApi::class)
class BoardViewModel(
    private val api: ApiClient,
    private val cache: DiskCache,
    private val accountScope: () -> String,
    private val backgroundScope: CoroutineScope? = null,
    private val currentUserId: () -> String? = { null },
) : ViewModel() {
    // Falls back to viewModelScope when no background scope is injected.
    private val scope get() = backgroundScope ?: viewModelScope
    private var attachJob: Job? = null

    private val _state = MutableStateFlow(BoardState())
    val state: StateFlow<BoardState> = _state.asStateFlow()

    private val movingTaskIds = mutableSetOf<String>()
    // Board awaiting selection; while set, the board list refresh leaves the active board alone.
    @Volatile
    private var pendingBoardId: String? = null
    // Board the latest detail request was started for.
    @Volatile
    private var requestedBoardId: String? = null
    // Bumped per detail request so a superseded response can be recognised.
    private val detailGeneration = AtomicInteger(0)

    // A response counts only if the workspace is unchanged and no later detail request has started
    // since it was issued.
    private fun isCurrentDetail(workspaceId: String, generation: Int): Boolean = _state.value.workspaceId == workspaceId && detailGeneration.get() == generation

    private fun beginDetailRequest(boardId: String): Int {
        requestedBoardId = boardId
        _state.update {
            it.copy(
                loading = true,
            )
        }
        // The returned generation is compared later by isCurrentDetail; any newer request bumps
        // the counter, so an older response no longer matches and is discarded.
        return detailGeneration.incrementAndGet()
    }

    private val wid: String? get() = _state.value.workspaceId
    private val activeId: String? get() = _state.value.activeBoard?.id

    private fun base(wid: String, boardId: String) = "/workspaces/$wid/boards/$boardId"

    /** Switches to a workspace, restores its cached board snapshot, then refreshes boards and members. */
    suspend fun load(workspaceId: String) {
        // Reset happens only on an actual switch; calling load again for the same workspace keeps
        // the current state and just refetches.
        if (_state.value.workspaceId != workspaceId) {
            // Cleared so a detail request from the previous workspace does not block restoring the
            // cached active board.
            requestedBoardId = null
            _state.value = BoardState(workspaceId = workspaceId)
            // Restore the cached snapshot before the network fetch.
        BoardSnapshot.serializer().let { serializer ->
            cache.load(serializer, accountScope(), snapshotChannel(workspaceId), SNAPSHOT_KEY)?.let { snapshot ->
                _state.update {
                    // Skip when the workspace changed or the boards already arrived.
                    if (it.workspaceId != workspaceId || it.boards.isNotEmpty()) return@update it
                    // With a board selection in flight or already present, restore only the list.
                    if (requestedBoardId != null || pendingBoardId != null || it.activeBoard != null) {
                        it.copy(boards = snapshot.boards)
                    } else {
                        it.copy(
                            boards = snapshot.boards,
                            activeBoard = snapshot.activeBoard,
                            boardList = snapshot.activeBoard?.columns.orEmpty(),
                            boardLabels = snapshot.labels,
                            boardMembers = snapshot.members,
                        )
                    }
                }
            }
        }
        }
        // Members are fetched only after fetchBoards returns, including its board detail fetch.
        fetchBoards(workspaceId); fetchWorkspaceMembers(workspaceId)
    }

    /** Reload board list; activates the previously active board by identity, then the first. */
    suspend fun fetchBoards(workspaceId: String) {
        _state.update { it.copy(loading = true) }
        try {
            val list = api.request("GET", "/workspaces/$workspaceId/boards", BoardsResponse.serializer()).boards
            // A workspace switch during the request makes this response stale; dropping it keeps
            // another workspace's boards out of state.
            if (_state.value.workspaceId != workspaceId) return
            _state.update { it.copy(boards = list, error = null) }
            // Prefer the current board by identity, then the first returned board. With no board
            // left, clear the old active board.
            val id = activeId; val target = if (pendingBoardId == null) when { id != null && list.any { it.id == id } -> id; else -> list.firstOrNull()?.id } else null
            if (target != null) fetchBoardDetail(workspaceId, target)
            else if (pendingBoardId == null && id != null) _state.update { it.copy(activeBoard = null, boardList = emptyList()) }
        } catch (e: ApiException) {
            // The full user message shows only when nothing is listed yet; with boards already
            // visible a short notice is shown instead.
            if (_state.value.workspaceId == workspaceId) _state.update { it.copy(error = if (it.boards.isEmpty()) e.getUserMessage() else "Failed to load boards.") }
        } finally {
            // Runs on success, failure and early return alike, but leaves state untouched if
            // another workspace took over meanwhile, so its loading flag is not cleared early.
            _state.update { if (it.workspaceId == workspaceId) it.copy(loading = false, boardsLoaded = true) else it }
        }
    }

    companion object {
        private const val SNAPSHOT_KEY = "boards"

        /**
         * Each workspace gets its own cache channel, so snapshots never mix between workspaces.
         */
        private fun snapshotChannel(workspaceId: String) = "_boards-$workspaceId"

        fun factory(
            api: ApiClient,
            cache: DiskCache,
            currentUserId: () -> String?,
            accountScope: () -> String,
        ): ViewModelProvider.Factory = BoardViewModelCompanionFactoryClosure(api, cache, accountScope, currentUserId)
    }
}
