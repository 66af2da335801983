package com.fenraro.app.feature.profile

/** State of the workspace invitation panel. */
data class InviteState(
    val invites: List<WorkspaceInvite> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
    val message: String? = null,
    val joined: Boolean = false,
    /** Join code currently awaiting confirmation, if any. */
    val pendingJoin: PendingJoin? = null,
)
