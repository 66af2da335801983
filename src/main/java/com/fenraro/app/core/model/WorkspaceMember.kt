package com.fenraro.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A workspace member (people, guests and agents), as `GET /workspaces/{id}/members` lists it and
 * `POST /invites/{code}/accept` returns it. Only user_id is required.
 */
@Serializable
data class WorkspaceMember(
    @SerialName("user_id") val userId: String,
    // Missing or null names and emails decode as "" (the JSON config coerces nulls to defaults).
    @SerialName("display_name") val displayName: String = "",
    @SerialName("avatar_url") val avatarUrl: String? = null,
    val email: String = "",
    /** Workspace role; "guest" marks a guest. */
    val role: String? = null,
    /** The LLM model an agent member runs on; null for humans. */
    @SerialName("bot_llm_model") val botLlmModel: String? = null,
    /** An agent's visibility, e.g. "public" or "private"; null for humans. */
    @SerialName("bot_visibility") val botVisibility: String? = null,
)
