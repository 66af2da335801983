package com.fenraro.app.feature.huddle

import java.time.Instant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * A chat message as decoded from the chat API. Only [id] is required on the wire; the other
 * serialized fields fall back to their defaults. [receivedAtMillis] is client-side only and is
 * never serialized.
 */
@Serializable
data class HuddleChatMessage(
    val id: String,
    /** The sender's user id. */
    @SerialName("sender_id")
    val senderId: String = "",
    @SerialName("sender_name")
    val senderName: String = "",
    val content: String = "",
    /** ISO-8601 `created` timestamp, when the server provides one. */
    val created: String? = null,
    /** When this client first observed the message (epoch millis); the fallback when [created] is missing or unparseable. */
    @Transient
    val receivedAtMillis: Long = 0L,
) {
    /**
     * A missing, blank or non-ISO-8601 created value falls back to receivedAtMillis instead of
     * throwing, so a message with neither sorts at 0; "2024-01-01T00:00:00Z" gives 1704067240000.
     */
    val timestampMillis: Long
        get() = created?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() } ?: receivedAtMillis
}
