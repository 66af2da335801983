package com.fenraro.app.feature.board

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.fenraro.app.core.cache.DiskCache
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.network.ApiException
import com.fenraro.app.core.network.userMessage
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class BoardViewModel(
    private val api: ApiClient,
) : ViewModel() {
    private val _state = MutableStateFlow(BoardState())
    val state: StateFlow<BoardState> = _state.asStateFlow()
    private val detailGeneration = AtomicInteger(0)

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

    suspend fun fetchBoardDetail(workspaceId: String, boardId: String) {
        val requestedBoardId = boardId
        val generation = beginDetailRequest(requestedBoardId)
        try {
            val board = api.request("GET", base(workspaceId, boardId), Board.serializer())
            // A newer detail request or a workspace change makes this response stale, so it is
            // dropped without touching state.
            if (!isCurrentDetail(workspaceId, generation)) return
            // Labels, members and archived data are kept only when the active id still matches
            // this request; otherwise they belong to another board and are cleared.
            val shouldAttachOptions = getActiveId() == requestedBoardId
            _state.update {
                it.copy(
                    error = null,
                    activeBoard = board,
                    columns = board.columns.orEmpty().sortedBy { column -> column.id },
                    labels = if (shouldAttachOptions) it.labels else emptyList(),
                    members = if (shouldAttachOptions) it.members else emptyList(),
                    archivedTasks = if (shouldAttachOptions) it.archivedTasks else emptyList(),
                    archivedTotal = if (shouldAttachOptions) it.archivedTotal else 0,
                )
            }
            // Labels and members are fetched only after the board is in state, so their results
            // can be matched against the active board.
            fetchLabels(workspaceId, requestedBoardId)
            fetchMembers(workspaceId, requestedBoardId)
            // The snapshot is saved last so it includes the board, labels and members fetched
            // above.
            saveSnapshot(workspaceId)
        } catch (e: ApiException.Http) {
            if (!isCurrentDetail(workspaceId, generation)) return
            if (e.status == 404) {
                // The board is gone: drop it and fall back to the first remaining board.
                _state.update {
                    // A null active board counts as missing too, so a 404 with nothing shown still
                    // clears columns and triggers the fallback below.
                    val isActiveMissing = it.activeBoard == null || it.activeBoard.id == requestedBoardId
                    it.copy(
                        boards = it.boards.filterNot { board -> board.id == requestedBoardId },
                        activeBoard = if (isActiveMissing) null else it.activeBoard,
                        columns = if (isActiveMissing) emptyList() else it.columns,
                    )
                }
                if (_state.value.activeBoard == null) {
                    // Recursion stops because each 404 removes the requested board from the list,
                    // so the list shrinks until a board loads or none remain.
                    _state.value.boards.firstOrNull()?.let { fetchBoardDetail(workspaceId, it.id) }
                }
            } else {
                _state.update { it.copy(error = "Failed to load board.") }
            }
        } catch (e: ApiException) {
            if (!isCurrentDetail(workspaceId, generation)) return
            _state.update {
                it.copy(
                    error = if (it.activeBoard == null) e.userMessage else "Failed to load board.",
                )
            }
        } finally {
            // Only the latest request clears the loading flag.
            if (detailGeneration.get() == generation) {
                _state.update { it.copy(isBoardLoading = false) }
            }
        }
    }

}
