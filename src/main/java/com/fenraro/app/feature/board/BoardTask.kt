package com.fenraro.app.feature.board

import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A task card. [column] is the id of the column holding it; [priority] is the wire value. */
@Serializable
data class BoardTask(
    val id: String,
    val title: String,
    val description: String? = null,
    val column: String? = null,
    val position: Int? = null,
    val priority: String? = null,
    @SerialName("due_date") val dueDate: String? = null,
    @SerialName("cover_color") val coverColor: String? = null,
    val labels: List<BoardTaskLabel> = emptyList(),
    val assignees: List<BoardTaskAssignee> = emptyList(),
    @SerialName("comment_count") val commentCount: Int? = null,
    @SerialName("archived_at") val archivedAt: String? = null,
) {
    /**
     * Recomputed from priority on every read rather than stored. It has no backing field, so
     * kotlinx.serialization leaves it out and the wire keeps only the raw priority string. A null
     * priority is handed to fromWire unchanged.
     */
    val taskPriority: TaskPriority get() = TaskPriority.fromWire(priority)

    /** The due date as a day in [zone]; the wire value is an instant (noon UTC for a date). */
    fun dueDay(zone: ZoneId = ZoneId.systemDefault()): LocalDate? =
        BoardDates.parse(dueDate)?.atZone(zone)?.toLocalDate()
}

/** A user assigned to a task. */
@Serializable
data class BoardTaskAssignee(
    @SerialName("user_id") val userId: String,
    @SerialName("display_name") val displayName: String? = null,
)
