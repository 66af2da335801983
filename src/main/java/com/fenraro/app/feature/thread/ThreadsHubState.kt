package com.fenraro.app.feature.thread

import com.fenraro.app.core.model.WorkspaceMember

/**
 * Threads hub state: the listed threads, loading and error status, the workspace
 * members, and the ids that mark direct-message threads.
 */
data class ThreadsHubState(
    val threads: List<ThreadSummary> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
    val members: List<WorkspaceMember> = emptyList(),
    /** Ids of the direct-message threads, used to split direct messages from other threads. */
    val dmIds: Set<String> = emptySet(),
) {
    /** Total unread count across the listed threads. */
    val unreadCount: Int get() = threads.sumOf { it.unreadCount }
}
