package com.fenraro.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A workspace channel as `GET /channels/{id}/` and `GET /workspaces/{id}/channels` return it; DMs
 * come back here too, with type "dm" or "group_dm". Only id is required.
 */
@Serializable
data class Channel(
    val id: String,
    // A missing or null name decodes as "" (the JSON config coerces nulls to defaults).
    val name: String = "",
    /** E.g. "private", "dm" or "group_dm" (the values callers test). */
    val type: String? = null,
    /** Id of the workspace the channel belongs to. */
    val workspace: String? = null,
    val topic: String? = null,
    val description: String? = null,
    @SerialName("is_archived") val isArchived: Boolean? = null,
    /** Server flag for a group DM. */
    @SerialName("is_group") val isGroup: Boolean? = null,
    @SerialName("member_count") val memberCount: Int? = null,
    /** Read only by ChatScreen.2.kt (`channelKind`); no server field confirms it. */
    val kind: String? = null,
)
