package com.fenraro.app.feature.profile

import kotlinx.serialization.Serializable

/** Response body: `{ "invites": [...] }`. */
@Serializable
data class InvitesResponse(
    val invites: List<WorkspaceInvite> = emptyList(),
)
