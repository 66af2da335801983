package com.fenraro.app.feature.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** An invite link of a workspace; [maxUses] 0 means unlimited. */
@Serializable
data class WorkspaceInvite(
    val code: String,
    @SerialName("invite_url") val inviteUrl: String? = null,
    @SerialName("max_uses") val maxUses: Int = 0,
    @SerialName("use_count") val useCount: Int = 0,
    @SerialName("expires_at") val expiresAt: String? = null,
)
