/*
 * Keeps an in-memory outbox of outgoing chat messages as a StateFlow and moves each item through
 * posting, attachment upload and removal. enqueue appends an item. send either posts it through
 * the injected post function or, on an unsafe retry, reconciles against recent server messages. It
 * then records the returned message, calls onDelivered and hands over to uploadAttachments, which
 * calls finish to release files and drop the item. Most state changes go through set and are
 * followed by persistNow, and restore reconciles a saved outbox after loading. The active set
 * allows one send per id at a time and keeps discard and resumable away from in-flight items.
 */
package com.fenraro.app.feature.chat

import com.fenraro.app.core.model.Message
import com.fenraro.app.core.network.ApiException
import com.fenraro.app.core.network.userMessage
import java.io.IOException
import java.net.ConnectException
import java.net.UnknownHostException
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Send state machine for outgoing chat messages and their attachments.
 */
class MessageDelivery(
    private val post: suspend (channelId: String, body: JsonObject, sendId: String) -> Message,
    private val recent: suspend (channelId: String, parentId: String?) -> List<Message>,
    private val supportsIdempotency: () -> Boolean,
    private val newId: () -> String = { UUID.randomUUID().toString() },
    private val now: () -> String = { Instant.now().toString() },
    private val upload: suspend (channelId: String, attachment: OutboxAttachment, messageId: String) -> Unit =
        { _, _, _ -> },
    private val persist: suspend (List<PendingSend>) -> Unit = {},
    private val releaseFile: (OutboxAttachment) -> Unit = {},
) {
    // Every change replaces the whole list, so collectors of items see each snapshot rather than
    // in-place mutations.
    private val _items = MutableStateFlow<List<PendingSend>>(emptyList())
    val items: StateFlow<List<PendingSend>> = _items.asStateFlow()

    /** Invoked with a server message confirmed by send or after attachment upload. */
    var onDelivered: (Message) -> Unit = {}

    // Ids with a send in progress; an id is added at the start of send and removed in its finally
    // block.
    private val active = HashSet<String>()

    fun enqueue(
        channelId: String,
        content: String,
        parentId: String? = null,
        attachments: List<OutboxAttachment> = emptyList(),
        voiceMode: Boolean = false,
    ): PendingSend? {
        // Attachment-only sends are valid; whitespace alone is not.
        if (content.isBlank() && attachments.isEmpty()) return null
        // The idempotent flag records server support at enqueue time; send and resumable also
        // recheck supportsIdempotency before relying on it.
        val send = PendingSend(
            id = newId(),
            channelId = channelId,
            content = content,
            parentId = parentId,
            createdAt = now(),
            idempotent = supportsIdempotency(),
            attachments = attachments,
            voiceMode = voiceMode,
        )
        // Appending keeps items in enqueue order.
        _items.update { it + send }
        return send
    }

    /** Restores the outbox without overwriting state changed since loading. */
    fun restore(saved: List<PendingSend>) {
        // Items already in memory win: with saved [a, b] and memory holding b, only a is appended,
        // with its status converted if it was interrupted.
        val present = _items.value.map { it.id }.toSet()
        val missing = saved.filter { it.id !in present }.map { item ->
            when (item.status) {
                // An interrupted request may or may not have reached the server.
                PendingSend.Status.SENDING -> item.copy(status = PendingSend.Status.UNCERTAIN)
                // An interrupted upload is reported as failed.
                PendingSend.Status.UPLOADING -> item.copy(status = PendingSend.Status.ATTACHMENTS_FAILED)
                else -> item
            }
        }
        if (missing.isNotEmpty()) _items.update { it + missing }
    }

    suspend fun send(id: String) {
        // An unknown id returns silently.
        val current = _items.value.firstOrNull { it.id == id } ?: return
        // A second call for an id that is already sending returns at once.
        if (!active.add(id)) return
        try {
            // A recorded message means the post already succeeded, either from an earlier send
            // whose uploads failed or through acknowledge, so posting is skipped and only the
            // uploads run.
            val delivered = current.message ?: run {
                // A non-idempotent retry first reconciles against recent
                // server messages to avoid posting the same text twice.
                if (current.status == PendingSend.Status.UNCERTAIN && (!current.idempotent || !supportsIdempotency())) {
                    // When no server copy is found, send returns and the item stays UNCERTAIN with
                    // an explanatory userMessage until the user acts.
                    reconcile(current) ?: return
                } else {
                    set(id) { it.copy(status = PendingSend.Status.SENDING, userMessage = null) }
                    // SENDING is saved before the network call, so a restart mid-request lets
                    // restore mark the item UNCERTAIN.
                    persistNow()
                    // Blank content is sent as a single space.
                    val body = buildJsonObject {
                        put("content", current.content.ifBlank { " " })
                        current.parentId?.let { put("parent_id", it) }
                        putJsonObject("metadata") {
                            // The client id lets reconcile and acknowledge match server messages
                            // back to this item through clientSendId.
                            put("client_send_id", current.id)
                            if (current.attachments.isNotEmpty()) put("pending_file_count", current.attachments.size)
                            if (current.voiceMode) put("voice_mode", true)
                        }
                    }
                    try {
                        post(current.channelId, body, current.id)
                    } catch (e: ApiException) {
                        // For example, an HTTP 429 marks the item FAILED, while a decoding error
                        // or an HTTP 500 leaves it UNCERTAIN because the server may have stored
                        // the message.
                        val status = if (definitelyNotSent(e)) PendingSend.Status.FAILED
                        else PendingSend.Status.UNCERTAIN
                        set(id) { it.copy(status = status, userMessage = e.userMessage) }
                        persistNow()
                        return
                    }
                }
            }

            // A null message means this call obtained delivered itself, through post or reconcile.
            if (current.message == null) {
                // The item may already be gone, for example when acknowledge removed an
                // attachment-less item because the server echo arrived first; then the message is
                // only reported and the outbox saved.
                if (_items.value.any { it.id == id }) {
                    set(id) { it.copy(message = delivered) }
                    onDelivered(delivered)
                } else {
                    onDelivered(delivered)
                    persistNow()
                    return
                }
            }
            // When the message was recorded earlier, onDelivered is not called again before the
            // uploads.
            uploadAttachments(id, delivered)
        } finally {
            active.remove(id)
        }
    }

    private suspend fun uploadAttachments(id: String, message: Message) {
        val current = _items.value.firstOrNull { it.id == id } ?: return
        // An item with no attachments is finished as soon as its message is known.
        if (current.attachments.isEmpty()) {
            finish(id)
            return
        }
        set(id) { it.copy(status = PendingSend.Status.UPLOADING, userMessage = null) }
        persistNow()
        // Only attachments not yet uploaded are sent, so a retry after ATTACHMENTS_FAILED resumes
        // with the remainder. Each result is merged by attachment id and saved, so progress
        // survives a restart.
        for (original in current.attachments.filterNot { it.uploaded }) {
            val updated = try {
                upload(current.channelId, original, message.id)
                original.copy(uploaded = true, userMessage = null)
            } catch (e: ApiException) {
                original.copy(userMessage = e.userMessage)
            } catch (_: IOException) {
                // IOException here comes from reading the local file, not from the server.
                original.copy(userMessage = "Couldn't read ${original.fileName}.")
            }
            set(id) { item ->
                item.copy(attachments = item.attachments.map { if (it.id == original.id) updated else it })
            }
            persistNow()
        }

        val latest = _items.value.firstOrNull { it.id == id } ?: return
        // Any attachment still not uploaded leaves the item with its message recorded, and
        // resumable offers it again.
        if (latest.attachments.any { !it.uploaded }) {
            set(id) {
                it.copy(
                    status = PendingSend.Status.ATTACHMENTS_FAILED,
                    userMessage = "Message sent. Retry the remaining attachments.",
                )
            }
            persistNow()
            return
        }

        // Re-fetch the delivered message and report it again; failures are ignored.
        runCatching { recent(latest.channelId, latest.parentId) }
            .getOrNull()
            ?.firstOrNull { it.id == message.id }
            ?.let { onDelivered(it) }
        // The re-fetch result is only reported; finish runs whether or not it succeeded.
        finish(id)
    }

    /**
     * Looks for the server copy of an item after an uncertain failure. When
     * absent, the item stays pending until the user explicitly retries or
     * discards it.
     */
    private suspend fun reconcile(item: PendingSend): Message? {
        val existing = try {
            // The match is on clientSendId, the id sent as client_send_id in the post body.
            recent(item.channelId, item.parentId).firstOrNull { it.clientSendId == item.id }
        } catch (e: ApiException) {
            set(item.id) { it.copy(userMessage = e.userMessage) }
            // A failed lookup sets the error text but does not save it.
            return null
        }
        if (existing == null) {
            set(item.id) {
                it.copy(
                    userMessage =
                        "Delivery is unconfirmed. Check the conversation before sending this text again.",
                )
            }
            persistNow()
            return null
        }
        set(item.id) { it.copy(message = existing) }
        return existing
    }

    /**
     * Removes a pending item, or records its server message while attachments
     * remain, when the server reports the message. Returns false when this is
     * not local work or the message was already recorded.
     */
    fun acknowledge(message: Message): Boolean {
        // A message without a client id, or one whose id is not in the outbox, is not local work.
        val id = message.clientSendId ?: return false
        val item = _items.value.firstOrNull { it.id == id } ?: return false
        // Items without attachments are removed outright; items with attachments keep waiting for
        // uploads with the message recorded.
        if (item.attachments.isEmpty()) {
            _items.update { list -> list.filterNot { it.id == id } }
        } else if (item.message == null) {
            set(id) { it.copy(message = message) }
        } else {
            // Returning false lets acknowledgeAndPersist skip a needless write.
            return false
        }
        return true
    }

    /** acknowledge, then persist only a change that actually happened. */
    suspend fun acknowledgeAndPersist(message: Message) {
        if (acknowledge(message)) persistNow()
    }

    /** Removes a discardable item that is not being sent and releases its files. */
    fun discard(id: String) {
        // An item mid-send cannot be discarded.
        if (id in active) return
        val target = _items.value.firstOrNull { it.id == id && it.canDiscard } ?: return
        // Files are released before the item leaves the list.
        target.attachments.forEach(releaseFile)
        _items.update { list -> list.filterNot { it.id == id } }
    }

    fun pending(channelId: String): List<PendingSend> =
        _items.value.filter { it.channelId == channelId }

    /** Pending rows whose state makes a guarded retry legitimate. */
    fun resumable(channelId: String? = null): List<PendingSend> =
        _items.value.filter { item ->
            (channelId == null || item.channelId == channelId) &&
                item.id !in active &&
                when (item.status) {
                    // QUEUED and ATTACHMENTS_FAILED can always be retried. UNCERTAIN qualifies
                    // only when idempotency held at enqueue and still holds, which is exactly when
                    // send posts again instead of reconciling.
                    PendingSend.Status.QUEUED,
                    PendingSend.Status.ATTACHMENTS_FAILED -> true
                    PendingSend.Status.UNCERTAIN ->
                        item.idempotent && supportsIdempotency()
                    else -> false
                }
        }

    /** Writes the current outbox; storage failures are ignored. */
    suspend fun persistNow() {
        // runCatching catches every Throwable, so a storage failure never interrupts sending.
        runCatching { persist(_items.value) }
    }

    private suspend fun finish(id: String) {
        // Files are released before removal, and the shrunken outbox is then saved.
        _items.value.firstOrNull { it.id == id }?.attachments?.forEach(releaseFile)
        _items.update { list -> list.filterNot { it.id == id } }
        persistNow()
    }

    // Items with other ids are unchanged, and an unknown id leaves the list as it was.
    private fun set(id: String, change: (PendingSend) -> PendingSend) =
        _items.update { list -> list.map { if (it.id == id) change(it) else it } }

    // For example, an HTTP 413 or a ConnectException counts as not sent, while an HTTP 500 or
    // another network cause does not, so the item becomes UNCERTAIN.
    companion object {
        /** True when the error shows the server did not store the message. */
        fun definitelyNotSent(e: ApiException): Boolean = when (e) {
            is ApiException.Unauthorized -> true
            is ApiException.Decoding -> false
            is ApiException.Http -> e.status in setOf(400, 401, 403, 404, 413, 422, 429) ||
                e.code == "IDEMPOTENCY_CONFLICT" ||
                e.code == "IDEMPOTENCY_GONE"
            is ApiException.Network -> e.cause is UnknownHostException ||
                e.cause is ConnectException
        }
    }
}
