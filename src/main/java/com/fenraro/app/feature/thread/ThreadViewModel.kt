package com.fenraro.app.feature.thread

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.fenraro.app.core.cache.DiskCache
import com.fenraro.app.core.model.Message
import com.fenraro.app.core.model.MessagesResponse
import com.fenraro.app.core.model.Reaction
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.network.ApiException
import com.fenraro.app.core.network.nzeroJson
import com.fenraro.app.core.network.userMessage
import com.fenraro.app.core.realtime.SocketEvent
import com.fenraro.app.core.realtime.stringOrNull
import com.fenraro.app.feature.chat.ChatViewModel
import com.fenraro.app.feature.chat.MessageDelivery
import com.fenraro.app.feature.chat.OutboxAttachment
import com.fenraro.app.feature.chat.PendingSend
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class ThreadViewModel(
    private val api: ApiClient,
    private val currentUserId: () -> String?,
    private val backgroundScope: CoroutineScope? = null,
    newSendId: () -> String = { UUID.randomUUID().toString() },
    /** Disk cache for the thread outbox; when provided, survives process death. */
    private val cache: DiskCache? = null,
    private val accountScope: () -> String = { "" },
) : ViewModel() {

    /** Active workspace, sent along with a thread reply's attachment upload. */
    var workspaceId: String? = null

    companion object {
        private val OUTBOX =
            ListSerializer(PendingSend.serializer())
        const val PAGE = 200

        fun factory(
            api: ApiClient,
            currentUserId: () -> String?,
            cache: DiskCache? = null,
            accountScope: () -> String = { "" },
        ): ViewModelProvider.Factory =
            ThreadViewModelFactory(api, currentUserId, cache, accountScope)
    }

    private val _state = MutableStateFlow(ThreadState())
    val state: StateFlow<ThreadState> = _state.asStateFlow()
    private val dmIds = HashSet<String>()
    /** Whether the server honours idempotency keys end to end. */
    var serverIdempotency: () -> Boolean = { false }

    /** Durable-send pipeline for thread replies. */
    val delivery: MessageDelivery = MessageDelivery(
        post = { channelId, content, idempotencyKey ->
            val path = if (dmIds.contains(channelId)) "/dms/$channelId/messages"
            else "/channels/$channelId/messages"
            api.request(
                "POST", path, Message.serializer(),
                body = content, headers = mapOf("Idempotency-Key" to idempotencyKey),
            )
        },
        recent = { _, parentId ->
            // Falls back to the open thread's parent when no parent id is given.
            val id = parentId ?: _state.value.parent?.id
            if (id == null) emptyList() else fetchAll(id)
        },
        supportsIdempotency = { serverIdempotency() },
        newId = newSendId,
        upload = { channelId, attachment, messageId ->
            api.sendMultipart(
                "/files/upload",
                fields = buildMap {
                    // workspace_id is sent only when set, read at upload time, not at enqueue
                    // time.
                    workspaceId?.let { put("workspace_id", it) }
                    put("channel_id", channelId)
                    put("message_id", messageId)
                },
                fileField = "file",
                fileName = attachment.fileName,
                mimeType = attachment.mimeType,
                file = File(attachment.localPath),
                headers = mapOf("Idempotency-Key" to attachment.id),
            )
        },
        persist = { list ->
            cache?.save(list, OUTBOX, accountScope(), "outbox", "thread")
        },
        releaseFile = { attachment ->
            runCatching {
                val file = File(attachment.localPath)
                file.delete()
                file.parentFile?.delete()
            }
        },
    ).apply {
        onDelivered = MergeDeliveredMessage(this@ThreadViewModel)
    }

    // An injected scope lets sends and edits outlive the view model. Otherwise they are cancelled
    // along with viewModelScope.
    private val workScope: CoroutineScope get() = backgroundScope ?: viewModelScope

    /** Re-fetch the open thread, if any. */
    fun reload() { viewModelScope.launch { load() } }

    /** Opens the thread for [parent], bringing durable pending replies back.
     *  [isDM] routes the replies' sends to the `/dms/` endpoints. */
    suspend fun open(parent: Message, isDM: Boolean) {
        // The DM routing set only ever grows. A channel id marked DM stays routed to /dms/ for
        // this view model's life.
        parent.channelId?.let { if (isDM) dmIds.add(it) }
        if (!outboxRestored) {
            cache?.let {
                // The flag is set before loading, so restore runs at most once even if the load
                // yields nothing. Without a cache the flag stays false and nothing is restored.
                outboxRestored = true
                it.load(OUTBOX, accountScope(), "outbox", "thread")?.let(delivery::restore)
            }
        }
        // Reopening the same parent keeps the held replies and only refreshes the parent. Opening
        // a different one resets the state and bumps the generation before load() bumps it again.
        if (_state.value.parent?.id != parent.id) {
            // A different thread opened: retire the old fetch's generation.
            generation++
            _state.value = ThreadState(parent = parent)
        } else {
            _state.update { it.copy(parent = parent) }
        }
        load()
        // Replies to this parent that were queued or interrupted earlier
        // deliver now, from inside the open thread.
        delivery.resumable().filter { it.parentId == parent.id }.forEach { delivery.send(it.id) }
    }

    /** Loads every reply of the currently-open thread, page by page.
     *  Bumps a generation so a stale fetch can't clobber a newer thread.
     *  Fetched replies are acknowledged with the delivery pipeline and put
     *  ahead of any held reply the fetch didn't return. */
    suspend fun load() {
        val parent = _state.value.parent ?: return
        val parentId = parent.id ?: return
        // Each load takes a new generation, and every await below rechecks it. A load that
        // finishes after another load or a thread switch drops its result, so an older reply list
        // never overwrites a newer one.
        val gen = ++generation
        _state.update { it.copy(loading = true, loadError = null) }
        try {
            val all = fetchAll(parentId)
            // A stale fetch must not acknowledge messages either. Returning here leaves the
            // delivery pipeline untouched for a thread that is no longer shown.
            if (gen != generation) return
            all.forEach { delivery.acknowledgeAndPersist(it) }
            val fetchedIds = all.map { it.id }.toSet()
            _state.update {
                it.copy(
                    replies = all + it.replies.filter { m -> m.id !in fetchedIds },
                    loading = false,
                )
            }
        } catch (e: ApiException) {
            // Errors from a superseded load are dropped as well, so they cannot put a loadError
            // onto the thread that replaced it.
            if (gen != generation) return
            _state.update { it.copy(loading = false, loadError = e.userMessage) }
        }
    }

    /** Fetches every page of [parentId]'s thread from the server. */
    private suspend fun fetchAll(parentId: String): List<Message> {
        val all = mutableListOf<Message>()
        var offset = 0
        // At PAGE = 200 the cap allows at most 50 requests. A server that keeps returning full
        // pages therefore ends after 10,000 offset rows.
        while (offset < 10_000) { // hard cap: never page forever on a pathological thread
            val res = api.request(
                "GET", "/messages/$parentId/thread?limit=$PAGE&offset=$offset",
                MessagesResponse.serializer(),
            )
            // Carry across a page boundary what's already seen, keyed by id.
            all += res.messages.filter { m -> all.none { it.id == m.id } }
            // The offset advances by the raw page size, duplicates included, so it tracks the
            // server's rows. With PAGE = 200, pages of 200, 200 and 37 give offsets 200, 400 and
            // 437, then stop.
            offset += res.messages.size
            if (res.messages.size < PAGE) break
        }
        return all
    }

    /**
     * Reacts to live events so the open thread reflects other people's activity.
     */
    private var attachJob: Job? = null
    private var generation = 0
    private var outboxRestored = false
    fun attach(events: Flow<SocketEvent>) {
        // A second attach while one is still collecting is a no-op. Call detach first to switch
        // event streams.
        if (attachJob?.isActive == true) return
        attachJob = viewModelScope.launch(block = ForwardThreadEvents(events, this))
    }

    fun detach() { attachJob?.cancel(); attachJob = null }

    fun handleSocketEvent(event: SocketEvent) {
        // With no open thread, every event is dropped, including reaction and delete events.
        val parent = _state.value.parent ?: return
        when (event.type) {
            "message.new" -> decode(event)?.let { msg ->
                if (msg.parentId == parent.id) {
                    // Acknowledgement runs on workScope, while merge() runs synchronously. The
                    // reply shows right away, even before the pipeline has matched it to a pending
                    // send.
                    workScope.launch {
                        delivery.acknowledgeAndPersist(msg)
                    }
                    merge(msg)
                }
            }
            "message.update" -> decode(event)?.let { updated ->
                if (updated.id == parent.id) {
                    _state.update { it.copy(parent = updated) }
                } else {
                    _state.update { s -> s.copy(replies = s.replies.map { if (it.id == updated.id) updated else it }) }
                }
            }
            "message.delete" -> stringOrNull(event.data["id"])?.let { id ->
                _state.update { s -> s.copy(replies = s.replies.filterNot { it.id == id }) }
            }
            "reaction.add" -> {
                val messageId = stringOrNull(event.data["message_id"]) ?: return
                val reaction = Reaction(
                    id = stringOrNull(event.data["id"]) ?: return,
                    messageId = messageId,
                    userId = stringOrNull(event.data["user_id"]) ?: return,
                    emoji = stringOrNull(event.data["emoji"]) ?: return,
                )
                // Reactions fields are required. Any missing id, user_id or emoji drops the event
                // through the early return.
                updateMessage(messageId) { m ->
                    val existing = m.reactions.orEmpty()
                    // Echo after our own optimistic add → already reflected, idempotent skip.
                    if (existing.any { it.id == reaction.id }) m
                    else m.copy(reactions = existing + reaction)
                }
            }
            "reaction.remove" -> {
                val messageId = stringOrNull(event.data["message_id"]) ?: return
                val userId = stringOrNull(event.data["user_id"]) ?: return
                val emoji = stringOrNull(event.data["emoji"]) ?: return
                updateMessage(messageId) { m ->
                    m.copy(reactions = m.reactions?.filterNot { it.emoji == emoji && it.userId == userId })
                }
            }
        }
    }

    /** Applies [change] to whichever held message has [id] — the parent or a reply. */
    private fun updateMessage(id: String, change: (Message) -> Message) {
        _state.update { s ->
            val parent = s.parent?.let { if (it.id == id) change(it) else it }
            val replies = s.replies.map { if (it.id == id) change(it) else it }
            s.copy(parent = parent, replies = replies)
        }
    }

    /**
     * Adds [reply] to the open thread, replacing a held reply with the same id.
     */
    internal fun merge(reply: Message) {
        // A reply for another thread is ignored. This covers merges that arrive after the open
        // thread has changed.
        if (reply.parentId != _state.value.parent?.id) return
        _state.update { s ->
            val replies = s.replies
            val index = replies.indexOfFirst { it.id == reply.id }
            s.copy(replies = if (index >= 0) replies.toMutableList().also { it[index] = reply } else replies + reply)
        }
    }

    private fun decode(event: SocketEvent): Message? =
        runCatching { nzeroJson.decodeFromJsonElement(Message.serializer(), event.data) }.getOrNull()

    /**
     * Posts a reply into the open thread. The send is queued and persisted,
     * then delivered in the background.
     */
    fun sendReply(content: String, attachments: List<OutboxAttachment> = emptyList()): Boolean {
        val parent = _state.value.parent ?: return false
        val channelId = parent.channelId ?: return false
        // enqueue returning null means nothing was queued, and the caller gets false. Content is
        // trimmed before queuing.
        val pending = delivery.enqueue(channelId, content.trim(), parent.id, attachments) ?: return false
        workScope.launch {
            // The queue is persisted before delivery is attempted, so a process death mid-send
            // still leaves the reply in the durable outbox.
            delivery.persistNow()
            delivery.send(pending.id)
        }
        return true
    }

    /** Enqueues a reply and delivers it from the caller's coroutine, awaiting
     *  completion. Returns the pending send's id. */
    suspend fun sendReplyNow(content: String): String? {
        val parent = _state.value.parent ?: return null
        val channelId = parent.channelId ?: return null
        val pending = delivery.enqueue(channelId, content.trim(), parent.id) ?: return null
        // Unlike sendReply, this does not persist first. Durability depends on what send itself
        // persists.
        delivery.send(pending.id)
        return pending.id
    }

    /** Retries a failed reply in place. */
    fun retrySend(id: String) { workScope.launch { delivery.send(id) } }

    fun discardSend(id: String) {
        delivery.discard(id)
        // Discard changes the queue in memory at once. The durable copy is rewritten later on
        // workScope.
        workScope.launch { delivery.persistNow() }
    }

    /** Toggle [emoji] by the current user on a reply (or the parent):
     *  removing the current user's reaction issues `DELETE` and adding
     *  issues `POST`. A failed request leaves the message unchanged. */
    suspend fun toggleReaction(messageId: String, emoji: String) {
        val current = currentUserId() ?: return
        val msg = (_state.value.parent?.let { listOf(it) }.orEmpty() + _state.value.replies)
            .firstOrNull { it.id == messageId } ?: return
        // The toggle decides from the held state, not the server. If the user's same-emoji
        // reaction isn't held yet, a second POST is sent.
        if (msg.reactions.orEmpty().any { it.emoji == emoji && it.userId == current }) {
            val removed = runCatching {
                api.send(
                    "DELETE",
                    "/messages/$messageId/reactions/${ChatViewModel.encodePathSegment(emoji)}/",
                )
            }
            // Local state changes only after the DELETE succeeds. runCatching also swallows
            // non-API exceptions, including coroutine cancellation.
            if (removed.isSuccess) {
                updateMessage(messageId) { m ->
                    m.copy(reactions = m.reactions?.filterNot { it.emoji == emoji && it.userId == current })
                }
            }
            return
        }
        val reaction = runCatching {
            api.request(
                "POST", "/messages/$messageId/reactions", Reaction.serializer(),
                body = buildJsonObject { put("emoji", JsonPrimitive(emoji)) },
            )
        }.getOrNull() ?: return
        updateMessage(messageId) { m ->
            val existing = m.reactions.orEmpty()
            // Skip if either the exact reaction or a same-emoji reaction by
            // this user is already on the message.
            if (existing.any { it.id == reaction.id || (it.emoji == reaction.emoji && it.userId == reaction.userId) }) {
                m
            } else {
                m.copy(reactions = existing + reaction)
            }
        }
    }

    fun toggleReactionAsync(messageId: String, emoji: String) {
        workScope.launch { toggleReaction(messageId, emoji) }
    }

    /** Edit one of the current user's replies. Returns true on success; a
     *  failure surfaces via `state.actionError`. */
    suspend fun editReply(id: String, content: String): Boolean {
        // A blank edit is refused locally with no request and no actionError. Content is trimmed
        // before sending.
        if (content.isBlank()) return false
        return try {
            val updated = api.request(
                "PUT", "/messages/$id/", Message.serializer(),
                body = buildJsonObject { put("content", JsonPrimitive(content.trim())) },
            )
            updateMessage(id) { updated }
            true
        } catch (e: ApiException) {
            _state.update { it.copy(actionError = e.userMessage) }
            false
        }
    }

    fun editReplyAsync(id: String, content: String) {
        workScope.launch { editReply(id, content) }
    }

    /** Delete one of the current user's replies. A refusal surfaces via
     *  `state.actionError`. On success the row is removed from replies. */
    suspend fun deleteReply(id: String) {
        try {
            api.send("DELETE", "/messages/$id/")
            _state.update { s -> s.copy(replies = s.replies.filterNot { it.id == id }) }
        } catch (e: ApiException) {
            _state.update { it.copy(actionError = e.userMessage) }
        }
    }

    fun deleteReplyAsync(id: String) {
        workScope.launch { deleteReply(id) }
    }

    fun clearActionError() = _state.update { it.copy(actionError = null) }
}
