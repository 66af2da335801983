package com.fenraro.app.core.model

import kotlinx.serialization.Serializable

/**
 * `GET /workspaces/{id}/members`. The members key has no default, so a body lacking it fails to
 * decode.
 */
@Serializable
data class MembersResponse(
    val members: List<WorkspaceMember>,
)
