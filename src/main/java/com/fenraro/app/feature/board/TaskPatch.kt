package com.fenraro.app.feature.board

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Only the mutable subset of a task's fields, for the PATCH save. Every property defaults to absent
 * (null), and absent fields are left out of [toJson], so a save sends only the fields that were set.
 */
data class TaskPatch(
    val title: String? = null,
    val description: String? = null,
    val priority: TaskPriority? = null,
    val dueDate: String? = null,                // wire form of the due date
    val clearDueDate: Boolean = false,          // explicitly clear the due date
    val coverColor: String? = null,
    val labelIds: List<String>? = null,
    val assigneeIds: List<String>? = null,
) {
    /**
     * Keys appear only for non-null properties; a default TaskPatch serializes to {}.
     */
    fun toJson(): JsonObject = buildJsonObject {
        title?.let { put("title", it) }
        description?.let { put("description", it) }
        priority?.let { put("priority", it.wire) }
        when {
            // Clearing wins over a date value: if both are set, "due_date" is sent as JSON null
            // and the date is ignored.
            clearDueDate -> put("due_date", JsonNull)
            dueDate != null -> put("due_date", dueDate)
        }
        coverColor?.let { put("cover_color", it) }
        // An empty list is still sent as an empty array, which differs from leaving "label_ids"
        // out.
        labelIds?.let { ids -> putJsonArray("label_ids") { ids.forEach { add(JsonPrimitive(it)) } } }
        assigneeIds?.let { ids -> putJsonArray("assignee_ids") { ids.forEach { add(JsonPrimitive(it)) } } }
    }
}
