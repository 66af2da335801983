package com.fenraro.app.feature.board

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.fenraro.app.core.cache.DiskCache
import com.fenraro.app.core.model.MembersResponse
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.network.ApiException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class BoardViewModel(
    /** Network client used to talk to the server. */
    private val api: ApiClient,
    /** On-disk cache used for board snapshots. */
    private val cache: DiskCache,
    /** Returns the id of the logged-in user. */
    private val currentUserId: () -> String?,
    /** Account scope passed to the disk cache when saving snapshots. */
    private val accountScope: () -> String,
    private val _state: MutableStateFlow<BoardState>,
) : ViewModel() {
    companion object {

        /**
         * On-disk snapshot channel for a workspace: the boards + active board
         * last seen.
         */
        private fun snapshotChannel(workspaceId: String): String = "_boards-$workspaceId"

        /**
         * Factory that constructs the [BoardViewModel] from its concrete dependencies.
         */
        fun factory(
            api: ApiClient,
            cache: DiskCache,
            currentUserId: () -> String?,
            accountScope: () -> String,
        ): ViewModelProvider.Factory = BoardViewModelCompanionFactoryClosure(api, cache, accountScope, currentUserId)
    }

    private suspend fun saveSnapshot(workspaceId: String) {
        val current = _state.value
        // Drops the save when the state has moved to another workspace, so one workspace's boards
        // are never written under another workspace's snapshot channel.
        if (current.workspaceId != workspaceId) return
        // The snapshot stores the active board with its current columns folded in, so a restore
        // has both without a fetch; null when no board is active.
        val activeSnapshot = current.activeBoard?.copy(columns = current.columns)
        // Failures while writing the cache are swallowed, so saving a snapshot never fails the
        // caller.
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

    suspend fun fetchLabels(workspaceId: String, boardId: String) {
        try {
            val res = api.request("GET", "${base(workspaceId, boardId)}/labels", LabelsResponse.serializer())
            // Applies the result only if the board is still active when the response arrives, so a
            // late reply cannot overwrite labels of a board opened since.
            if (getActiveId() == boardId) _state.update { it.copy(labels = res.labels) }
        } catch (_: ApiException) {
        }
    }

    suspend fun fetchMembers(workspaceId: String, boardId: String) {
        try {
            val res =
                api.request("GET", "${base(workspaceId, boardId)}/members", BoardMembersResponse.serializer())
            // Same guard as for labels: members from a board that is no longer active are dropped.
            if (getActiveId() == boardId) _state.update { it.copy(members = res.members) }
        } catch (_: ApiException) {
        }
    }

    suspend fun fetchWorkspaceMembers(workspaceId: String) {
        try {
            val res = api.request("GET", "/workspaces/$workspaceId/members", MembersResponse.serializer())
            // Drops the response when the current workspace changed during the request; API errors
            // leave the previous list untouched.
            if (getWid() == workspaceId) _state.update { it.copy(workspaceMembers = res.members) }
        } catch (_: ApiException) {
        }
    }
}
