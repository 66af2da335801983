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
    private val api: ApiClient,
    private val cache: DiskCache,
    private val accountScope: () -> String,
    private val currentUserId: () -> String?,
) : ViewModel() {

    /**
     * Seeded from the client's workspace at construction.
     */
    private val _state = MutableStateFlow(BoardState(activeWorkspaceId = api.activeWorkspaceId))
    val state: StateFlow<BoardState> = _state.asStateFlow()

    companion object {
        // Snapshot key per workspace, e.g. workspace "w1" gives "_boards-w1".
        private fun snapshotChannel(workspaceId: String) = "_boards-$workspaceId"

        fun factory(
            api: ApiClient,
            cache: DiskCache,
            currentUserId: () -> String?,
            accountScope: () -> String,
        ): ViewModelProvider.Factory =
            BoardViewModelCompanionFactoryClosure(api, cache, accountScope, currentUserId)
    }

    suspend fun createBoard(name: String, description: String?, icon: String?, visibility: String?): Boolean {
        val wid = getWid() ?: return false
        _state.update { it.copy(isLoading = true, loadError = null) }
        try {
            val body = buildJsonObject {
                put("name", name.trim())
                description?.let { put("description", it) }
                icon?.let { put("icon", it) }
                visibility?.let { put("visibility", it) }
            }
            val board = api.request("POST", "/workspaces/$wid/boards", Board.serializer(), body)
            _state.update { s ->
                s.copy(
                    boards = listOf(board) + s.boards.filter { it.id != board.id },
                )
            }
            // Loads the new board as the active one; a failure here is caught below and reported
            // as a create failure even though the board already exists and is listed.
            fetchBoardDetail(wid, board.id)
            return true
        } catch (e: ApiException) {
            _state.update { it.copy(loadError = "Failed to create board.") }
        } finally {
            // Runs on success, failure and cancellation, so isLoading never stays set after this
            // call.
            _state.update { it.copy(isLoading = false) }
        }
        return false
    }

    suspend fun deleteBoard(boardId: String): Boolean {
        val wid = getWid() ?: return false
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
            // Only when the deleted board was active: open the first remaining board, or save the
            // snapshot with no active board when none remain.
            if (cur.activeBoard == null) {
                val next = cur.boards.firstOrNull()
                if (next != null) fetchBoardDetail(wid, next.id)
                else saveSnapshot(wid)
            }
            return true
        } catch (e: ApiException) {
            // Server messages are shown only for HTTP errors; other ApiException kinds get the
            // generic text.
            val msg = (e as? ApiException.Http)?.message ?: "Failed to delete board."
            _state.update { it.copy(loadError = msg) }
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
        val wid = getWid() ?: return false
        val boardId = getActiveId() ?: return false
        try {
            val body = buildJsonObject {
                put("title", title.trim())
                color?.let { put("color", it) }
                wipLimit?.let { put("wip_limit", it) }
                isDoneColumn?.let { put("is_done_column", it) }
            }
            val column = api.request("POST", "${base(wid, boardId)}/columns", BoardColumn.serializer(), body)
            // Re-read after the await: if another board became active while the request ran, the
            // new column is not merged into that board's columns.
            val cur = getActiveId()
            if (cur == boardId) upsertColumn(column)
            return true
        } catch (e: ApiException) {
            _state.update { it.copy(loadError = "Failed to create column.") }
            return false
        }
    }

}
