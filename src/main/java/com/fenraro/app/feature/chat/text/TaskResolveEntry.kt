/*
 * Deserializes one snake_case JSON task resolve entry whose fields are all optional, and turns it
 * into a TaskLinkMeta only when enough of it is present.
 */
package com.fenraro.app.feature.chat.text

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One task resolve entry (snake_case JSON). */
@Serializable
data class TaskResolveEntry(
    val accessible: Boolean = false,
    val id: String? = null,
    @SerialName("board_id") val boardId: String? = null,
    @SerialName("board_name") val boardName: String? = null,
    val title: String? = null,
    val priority: String? = null,
    @SerialName("column_title") val columnTitle: String? = null,
    @SerialName("is_done") val isDone: Boolean? = null,
    val archived: Boolean? = null,
) {
    /**
     * Recomputed on every read; null unless accessible is true and id, boardId and title are all
     * present.
     */
    val meta: TaskLinkMeta?
        get() = if (accessible && id != null && boardId != null && title != null) {
            // Missing names and column become "", missing priority becomes "none", and a null
            // isDone or archived counts as false.
            TaskLinkMeta(id, boardId, boardName ?: "", title, priority ?: "none", columnTitle ?: "", isDone == true, archived == true)
        } else null
}
