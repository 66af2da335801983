package com.fenraro.app.feature.board

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.fenraro.app.core.cache.DiskCache
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.network.ApiException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class BoardViewModel(
    private val api: ApiClient,
) : ViewModel() {

    private val _state = MutableStateFlow(BoardState())
    val state: StateFlow<BoardState> = _state

    suspend fun deleteLabel(labelId: String): Boolean {
        val wid = getWid() ?: return false
        val activeId = getActiveId() ?: return false
        try {
            api.send("DELETE", base(wid, activeId) + "/labels/$labelId")
        } catch (_: ApiException) {
            _state.update { it.copy(error = "Failed to delete label.") }
            return false
        }
        // After the server accepts the delete, the label is dropped both from the board's list and
        // from every task that carries it, so no task keeps pointing at a removed label.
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
    suspend fun openTask(taskId: String) {
        // A detached task is kept only when it is the one being reopened; comments and attachments
        // are cleared so the previous task's data never shows while the new fetch runs.
        _state.update { it.copy(
            selectedTaskId = taskId,
            detachedTask = if (it.detachedTask?.id == taskId) it.detachedTask else null,
            comments = emptyList(),
            taskAttachments = emptyList(),
        ) }
        fetchComments(taskId)
        fetchAgentRuns(taskId)
    }
    fun closeTask() {
        _state.update { it.copy(
            selectedTaskId = null, detachedTask = null, comments = emptyList(),
            taskAttachments = emptyList(),
        ) }
    }

    suspend fun fetchComments(taskId: String) {
        val wid = getWid() ?: return
        val activeId = getActiveId() ?: return
        _state.update { it.copy(commentsLoading = true) }
        try {
            val response = api.request(
                "GET",
                base(wid, activeId) + "/tasks/$taskId/comments",
                CommentsResponse.serializer(),
            )
            // The response may arrive after the user opened another task; comments are stored only
            // if this task is still selected, so a slow reply never shows under the wrong task.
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
            // Runs on success, failure and cancellation alike, so the loading flag never stays
            // stuck at true.
            _state.update { it.copy(commentsLoading = false) }
        }
    }
    suspend fun addComment(taskId: String, content: String): Boolean {
        val wid = getWid() ?: return false
        val activeId = getActiveId() ?: return false
        // Blank content is rejected before any request is made, so nothing is sent and the error
        // state is left as it was.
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
            // The POST can race with a refresh or a repeat delivery that already added this
            // comment; skipping on a matching id keeps both the list and the task's commentCount
            // from counting it twice.
            _state.update { s ->
                // Comment already present: leave the state unchanged.
                if (s.comments.any { it.id == comment.id }) return@update s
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
    companion object {
        /**
         * Channel name per workspace, for example "_boards-w1" for workspace "w1".
         */
        private fun snapshotChannel(workspaceId: String) = "_boards-$workspaceId"

        fun factory(
            api: ApiClient,
            cache: DiskCache,
            currentUserId: () -> String?,
            accountScope: () -> String?,
        ): ViewModelProvider.Factory =
            BoardViewModelCompanionFactoryClosure(api, cache, accountScope, currentUserId)
    }
}
