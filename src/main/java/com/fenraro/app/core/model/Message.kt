package com.fenraro.app.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * A channel/DM message.
 */
@Serializable
data class Message(
    val id: String,
    @SerialName("channel_id") val channelId: String? = null,
    val user: UserBrief? = null,
    val content: String = "",
    val type: String? = null,
    @SerialName("edited_at") val editedAt: String? = null,
    @SerialName("edited_by") val editedBy: String? = null,
    @SerialName("parent_id") val parentId: String? = null,
    @SerialName("is_deleted") val isDeleted: Boolean? = null,
    // Whether `content` is encrypted.
    val encrypted: Boolean? = null,
    // Version of the key `content` is encrypted with.
    @SerialName("key_version") val keyVersion: Int? = null,
    val reactions: List<Reaction>? = null,
    // File attachments, as the server returns them: plain JSON objects (e.g. `file_name`).
    val files: List<JsonElement>? = null,
    // Link preview cards.
    @SerialName("link_previews") val linkPreviews: List<JsonElement>? = null,
    // Thread roll-up for the "N replies" pill.
    @SerialName("reply_count") val replyCount: Int? = null,
    @SerialName("latest_reply_at") val latestReplyAt: String? = null,
    // Pin state.
    @SerialName("is_pinned") val isPinned: Boolean? = null,
    // The bot app that authored the message; null = a normal human message.
    @SerialName("bot_app_id") val botAppId: String? = null,
    // Agent live-status flag.
    @SerialName("agent_working") val agentWorking: Boolean? = null,
    // Structured agent activity steps (a JSON array).
    @SerialName("agent_steps") val agentSteps: JsonElement? = null,
    // Free-form per-row facts (a JSON object).
    val metadata: JsonElement? = null,
    val created: String? = null,
    val modified: String? = null,
) {
    /**
     * Edited-ness rests only on `edited_at` being present; `edited_by` plays no part.
     */
    val isEdited get() = editedAt != null

    /** True for bot posts, i.e. when `bot_app_id` is set. */
    val isBotMessage get() = botAppId != null

    /**
     * `metadata.client_send_id` — the client-stamped send id. Null when not present.
     */
    val clientSendId: String? get() = field(metadata, "client_send_id")

    /** This row is a member roster-change system notice. */
    val isMemberEvent get() = type == "system" && field(metadata, "event") in SERVER_EVENTS

    /** This row is the `group_started` notice. */
    val isGroupStartedEvent get() = isMemberEvent && field(metadata, "event") == "group_started"

    /**
     * The `source_dm_id` from the `group_started` notice. Null for other rows and when
     * the id is blank.
     */
    val sourceDmId: String? get() = if (isGroupStartedEvent) field(metadata, "source_dm_id")?.takeIf { it.isNotBlank() } else null

    /** True when metadata carries a `shared_from` object. */
    val isSharedFromEarlier: Boolean get() = (metadata as? JsonObject)?.get("shared_from") is JsonObject

    /**
     * The "📷 Image"/"📎 File" summary derived from `files`. Null when there are no
     * object attachments.
     */
    val attachmentSummary: String? get() {
        // Entries in `files` that are not JSON objects are dropped before counting, so a list
        // holding only arrays or primitives yields null, the same as no files.
        val renderable = (files ?: emptyList()).mapNotNull { it as? JsonObject }
        if (renderable.isEmpty()) return null
        // Example: three image objects give "📷 3 images"; one object named "a.pdf" that is not an
        // image gives "📎 a.pdf".
        if (renderable.size > 1) {
            // With two or more attachments the summary shows only a count: "📷 3 images" when every
            // one is an image, otherwise "📎 3 files", so a single non-image among images turns the
            // whole summary into files.
            return if (renderable.all { isImage(it) }) "📷 ${renderable.size} images" else "📎 ${renderable.size} files"
        }
        val only = renderable.first()
        // A blank `file_name` counts as absent, so the summary falls back to "Image" or "File" and
        // never shows an empty name.
        val name = field(only, "file_name")?.takeIf { it.isNotBlank() }
        return if (isImage(only)) "📷 ${name ?: "Image"}" else "📎 ${name ?: "File"}"
    }
}

/** The member roster-change notices the server posts as `system` rows (`metadata.event`). */
private val SERVER_EVENTS = setOf("member_added", "member_removed", "member_left", "group_started")

/** A string field of a JSON object, or null when absent or not a primitive. */
private fun field(element: JsonElement?, key: String): String? =
    ((element as? JsonObject)?.get(key) as? kotlinx.serialization.json.JsonPrimitive)?.takeIf { it.isString }?.content

/** An attachment object whose MIME type is an image. */
private fun isImage(file: JsonObject): Boolean = field(file, "mime_type")?.startsWith("image/") == true
