package com.fenraro.app.feature.board

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A comment on a task. */
@Serializable
data class BoardTaskComment(
    val id: String,
    val user: String? = null,
    @SerialName("user_name") val userName: String? = null,
    val content: String = "",
    val created: String? = null,
)
