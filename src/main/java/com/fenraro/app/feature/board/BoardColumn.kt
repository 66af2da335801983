/*
 * Holds one serializable board column, its tasks and an optional WIP limit, and reports when the
 * task count is over that limit.
 */
package com.fenraro.app.feature.board

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BoardColumn(
    val id: String,
    val board: String? = null,
    val title: String,
    val color: String = "#6366f1",
    val position: Int = 0,
    @SerialName("wip_limit")     val wipLimit: Int? = null,
    @SerialName("is_done_column") val isDoneColumn: Boolean? = null,
    val tasks: List<BoardTask> = emptyList(),
    val created: String? = null,
    val modified: String? = null,
) {
    /**
     * A null, zero or negative limit never counts as over; with wipLimit 3, four tasks give true
     * and three give false.
     */
    val isOverWip: Boolean get() = wipLimit != null && wipLimit > 0 && tasks.size > wipLimit
}
