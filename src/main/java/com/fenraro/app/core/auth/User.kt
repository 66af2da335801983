package com.fenraro.app.core.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The signed-in account, as `GET /users/me` and the auth responses return it. */
@Serializable
data class User(
    val id: String,
    val email: String? = null,
    @SerialName("display_name") val displayName: String? = null,
    @SerialName("full_name") val fullName: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    /** Presence wire value (`online`/`away`/`dnd`/`offline`). */
    val status: String? = null,
    @SerialName("custom_status") val customStatus: String? = null,
    /** Profile time zone (IANA id); used only when [timezoneExplicit]. */
    val timezone: String? = null,
    @SerialName("timezone_explicit") val timezoneExplicit: Boolean = false,
)
