/*
 * Serializable payload of task comments, where a missing total decodes as the null default.
 */
package com.fenraro.app.feature.board

import kotlinx.serialization.Serializable

@Serializable
internal data class CommentsResponse(val comments: List<BoardTaskComment>, val total: Int? = null)
