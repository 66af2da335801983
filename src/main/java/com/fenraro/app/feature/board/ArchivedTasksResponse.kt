/*
 * Decodes a list of archived tasks: tasks must be present, while total defaults to zero when
 * absent.
 */
package com.fenraro.app.feature.board

import kotlinx.serialization.Serializable

@Serializable
data class ArchivedTasksResponse(
    val tasks: List<BoardTask>,
    val total: Int = 0,
)
