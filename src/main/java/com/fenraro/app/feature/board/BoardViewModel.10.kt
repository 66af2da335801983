package com.fenraro.app.feature.board

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.fenraro.app.core.cache.DiskCache
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.network.ApiException
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class BoardViewModel(
    private val api: ApiClient,
    private val cache: DiskCache,
    private val accountScope: () -> String,
    private val currentUserId: () -> String?
) : ViewModel() {

    private val _state = MutableStateFlow(BoardState())
    val state: StateFlow<BoardState> = _state

    private val detailGeneration = AtomicInteger(0)
    /** Board being opened from a link; cleared once that open finishes. */
    @Volatile private var pendingBoardId: String? = null

    // --- Deep links ----------------------------------------------------------

    /**
     * Opens [boardId], loading it unless it is already the active board with columns,
     * then opens [taskId] if given, from the loaded tasks or by fetching it.
     */
    suspend fun openFromLink(boardId: String, taskId: String?) {
        val wid = getWid() ?: return
        // Marks the board being opened; the outer finally clears it on every exit, including the
        // early returns.
        pendingBoardId = boardId
        try {
            // The board is reloaded only when it is not already active with columns; an active
            // board with no columns is fetched again.
            if (!(getActiveId() == boardId && _state.value.columns.isNotEmpty())) {
                val requestId = beginDetailRequest(boardId)
                try {
                    val board = api.request("GET", base(wid, boardId), Board.serializer())
                    // A newer detail request started meanwhile, so this response is dropped rather
                    // than overwriting the newer board.
                    if (!isCurrentDetail(wid, requestId)) return
                    // Labels, members and tasks are emptied here so values from the previous board
                    // never show beside the new one; the fetches below refill them.
                    _state.update {
                        it.copy(
                            board = board,
                            columns = (board.columns ?: emptyList())
                                .sortedWith(BoardViewModelOpenFromLinkLambdaInlinedSortedByClosure0x1()),
                            labels = emptyList(),
                            members = emptyList(),
                            allTasks = emptyList(),
                            selectedColumn = 0
                        )
                    }
                    fetchLabels(wid, boardId)
                    fetchMembers(wid, boardId)
                } catch (e: ApiException.Http) {
                    if (!isCurrentDetail(wid, requestId)) return
                    // A 403 or 404 means the board exists out of reach or not at all, so the user
                    // gets a notice instead of a load error.
                    if (e.status != 403 && e.status != 404) {
                        _state.update { it.copy(errorMessage = "Failed to load board.") }
                    } else {
                        notice(
                            if (taskId == null) "That board\u2019t available to you.".let { "That board isn\u2019t available to you." }
                            else "That task isn\u2019t available to you."
                        )
                    }
                    return
                } catch (e: ApiException) {
                    if (isCurrentDetail(wid, requestId)) {
                        _state.update { it.copy(errorMessage = "Failed to load board.") }
                    }
                    return
                } finally {
                    // Only the request that is still current may clear the loading flag.
                    if (detailGeneration.get() == requestId) {
                        _state.update { it.copy(loadingDetail = false) }
                    }
                }
            }

            // The board list is fetched only when empty, so a link opened on a cold start still
            // fills it.
            if (_state.value.boards.isEmpty()) fetchBoards(wid)

            // Continue to the task only if the workspace and active board are still the ones this
            // call started with, since another open may have replaced them during the board fetch.
            if (taskId != null && getWid() == wid && getActiveId() == boardId) {
                // Task ids are compared case-insensitively with the root locale, so the match does
                // not depend on the device language.
                val needle = taskId.lowercase(Locale.ROOT)
                val task = _state.value.allTasks.firstOrNull { it.id.lowercase(Locale.ROOT) == needle }
                if (task != null) {
                    openTask(task.id)
                    return
                }
                try {
                    val fetched = api.request("GET", base(wid, boardId) + "/tasks/" + taskId, BoardTask.serializer())
                    if (getWid() == wid && getActiveId() == boardId) {
                        // The fetched task is stored before openTask so the task is available even
                        // though it is not among allTasks.
                        _state.update { it.copy(selectedTask = fetched) }
                        openTask(fetched.id)
                    }
                } catch (e: ApiException.Http) {
                    if (getWid() == wid) {
                        if (e.status != 403 && e.status != 404) {
                            _state.update { it.copy(errorMessage = "That task couldn\u2019t be opened.") }
                        } else {
                            notice("That task isn\u2019t available to you.")
                        }
                    }
                } catch (e: ApiException) {
                    // Unlike the HTTP case above, this error is shown without checking that the
                    // workspace is unchanged.
                    _state.update { it.copy(errorMessage = "That task couldn\u2019t be opened.") }
                }
            }
        } finally {
            pendingBoardId = null
        }
    }

    companion object {
        private fun snapshotChannel(workspaceId: String) = "_boards-$workspaceId"

        fun factory(
            api: ApiClient,
            cache: DiskCache,
            currentUserId: () -> String?,
            accountScope: () -> String
        ): ViewModelProvider.Factory =
            BoardViewModelCompanionFactoryClosure(api, cache, accountScope, currentUserId)
    }
}
