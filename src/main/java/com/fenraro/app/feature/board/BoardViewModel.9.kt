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

class BoardViewModel(
    private val api: ApiClient,
    private val cache: DiskCache,
    /** Returns the current user's id, read fresh on every access. */
    private val currentUserId: () -> String?,
    private val accountScope: () -> String,
) : ViewModel() {

    private val _state = MutableStateFlow(BoardState())
    val state: StateFlow<BoardState> = _state.asStateFlow()

    /**
     * Fetches the agent execution runs for a task and stores them on the
     * board state.
     */
    suspend fun fetchAgentRuns(taskId: String) {
        // With no workspace or active board the fetch returns before touching state, so the
        // loading flag is never set.
        val wid   = getWid()     ?: return
        val boardId = getActiveId() ?: return
        _state.update { it.copy(isLoadingAgentRuns = true) }
        try {
            val resp = api.request("GET", "${base(wid, boardId)}/tasks/$taskId/agent-runs", AgentRunsResponse.serializer())
            val runs = resp.agentRuns
            // The selected task may change while the request is suspended; runs are stored only if
            // this task is still selected, so a slow response for an earlier task cannot overwrite
            // the panel.
            _state.update { s ->
                if (s.selectedTaskId == taskId) s.copy(agentRuns = runs) else s
            }
        } catch (_: ApiException) {
            // On API errors the runs panel is shown empty
            _state.update { s ->
                if (s.selectedTaskId == taskId) s.copy(agentRuns = emptyList()) else s
            }
        } finally {
            // Runs in finally so the loading flag clears on success, on ApiException and on any
            // other exception or cancellation.
            _state.update { it.copy(isLoadingAgentRuns = false) }
        }
    }

    // ── Factory helpers ───────────────────────────────────────────────────────

    companion object {
        /** Per-workspace board-list snapshot channel. */
        private fun snapshotChannel(workspaceId: String) = "_boards-$workspaceId"

        fun factory(
            api: ApiClient,
            cache: DiskCache,
            currentUserId: () -> String?,
            accountScope: () -> String,
        ): ViewModelProvider.Factory =
            BoardViewModelCompanionFactoryClosure(api, cache, accountScope, currentUserId)
    }
}
