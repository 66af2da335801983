package com.fenraro.app.feature.chat

import com.fenraro.app.core.model.Message
import kotlinx.serialization.Serializable

/**
 * One outgoing message in the durable outbox, from queueing until the server's copy
 * (and every attachment) is confirmed. [id] is the client send id and Idempotency-Key.
 */
@Serializable
data class PendingSend(
    val id: String,
    val channelId: String,
    val content: String,
    val parentId: String? = null,
    val createdAt: String,
    val idempotent: Boolean = false,
    val attachments: List<OutboxAttachment> = emptyList(),
    val voiceMode: Boolean = false,
    val status: Status = Status.QUEUED,
    /** Why the last attempt failed, for the row. */
    val userMessage: String? = null,
    /** The server's copy once the post succeeded. */
    val message: Message? = null,
) {
    /**
     * SENDING and UPLOADING are in flight and can be neither discarded nor retried. A QUEUED row
     * can be discarded but not retried.
     */
    enum class Status { QUEUED, SENDING, UNCERTAIN, FAILED, UPLOADING, ATTACHMENTS_FAILED }

    /** A row not being sent that the user may drop. */
    val canDiscard: Boolean get() = status != Status.SENDING && status != Status.UPLOADING

    /** A row the user may send again. */
    val canRetry: Boolean
        get() = status == Status.FAILED || status == Status.UNCERTAIN || status == Status.ATTACHMENTS_FAILED
}
