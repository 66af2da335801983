package com.fenraro.app.feature.board

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A member of a board. */
@Serializable
data class BoardMember(
    @SerialName("user_id") val userId: String,
    @SerialName("display_name") val displayName: String? = null,
    val email: String? = null,
)
