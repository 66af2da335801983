package com.fenraro.app.feature.board

import java.time.LocalDate

/** The editable fields of a task. [dueDate] is date-only. */
data class TaskDraft(
    val title: String,
    val description: String,
    val priority: TaskPriority,
    val dueDate: LocalDate?,
    val coverColor: String,
    val labelIds: Set<String>,
    val assigneeIds: Set<String>,
) {
    /**
     * The [TaskPatch] to save: only the fields that differ from [baseline] are set; the title is
     * trimmed before comparing. Unchanged fields stay absent (null), and clearing the due date is
     * expressed by [TaskPatch.clearDueDate].
     */
    fun patchFrom(baseline: BoardTask): TaskPatch {
        // The baseline goes through the same normalization as the draft (null description and
        // cover color become "", labels without an id are dropped), so untouched fields compare
        // equal and stay absent.
        val base = from(baseline)
        // A cleared due date yields dueDate null and clearDueDate true; a due date equal to the
        // baseline yields neither. Label and assignee sets compare regardless of order.
        return TaskPatch(
            title = title.trim().takeIf { it != base.title },
            description = description.takeIf { it != base.description },
            priority = priority.takeIf { it != base.priority },
            dueDate = dueDate?.takeIf { it != base.dueDate }?.let(BoardDates::dueDateWire),
            clearDueDate = dueDate == null && base.dueDate != null,
            coverColor = coverColor.takeIf { it != base.coverColor },
            labelIds = labelIds.takeIf { it != base.labelIds }?.toList(),
            assigneeIds = assigneeIds.takeIf { it != base.assigneeIds }?.toList(),
        )
    }

    /**
     * TaskMenuPage is private to its own file, so only code in that file can use it.
     */
    companion object {
        /** Build a draft from a server [task]; [patchFrom] diffs against this baseline. */
        fun from(task: BoardTask): TaskDraft = TaskDraft(
            title = task.title,
            description = task.description.orEmpty(),
            priority = task.taskPriority,
            dueDate = task.dueDay(),
            coverColor = task.coverColor.orEmpty(),
            labelIds = task.labels.mapNotNull { it.labelId }.toSet(),
            assigneeIds = task.assignees.map { it.userId }.toSet(),
        )
    }
}
