package com.fenraro.app.feature.chat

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
import com.fenraro.app.feature.chat.agent.AgentStep
import com.fenraro.app.feature.chat.agent.isUuid
import com.fenraro.app.feature.chat.e2e.LegacyE2EService
import com.fenraro.app.feature.chat.text.TaskLinkResolver
import com.fenraro.app.feature.chat.voice.VoiceEvent
import com.fenraro.app.feature.chat.voice.VoiceLogic
import java.io.File
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject


/**
 * Per-channel/DM message state plus the composer send action, loaded/saved
 * per account + workspace + channel (instant open, then a network refresh).
 * Reconciles incoming socket events (message.new / message.updated /
 * message.deleted) so open threads update live, deduplicated by id against
 * locally-sent messages.
 */
class ChatViewModel(
    private val api: ApiClient,
    private val cache: DiskCache,
    private val socket: ChatSocket,
    private val accountScope: () -> String,
    // Optional explicit scope for background work.
    // Null (default) runs background work on viewModelScope.
    private val backgroundScope: CoroutineScope? = null,
    private val currentUserId: () -> String? = { null },
    private val nowMillis: () -> Long = ChatWallClock,
    // Source of send ids; a random UUID per send by default.
    newSendId: () -> String = { UUID.randomUUID().toString() },
) : ViewModel() {
    private val _state = MutableStateFlow(ChatState())
    val state: StateFlow<ChatState> = _state.asStateFlow()

    /** Channel ids that are DMs — routes sends to /dms/ instead of /channels/. */
    private val dmIds = HashSet<String>()

    /** Side-effect-free model of message delivery; this ViewModel owns IO + publication. */
    val delivery: MessageDelivery = MessageDelivery(
        post = { channelId, body, sendId ->
            val path = "${if (dmIds.contains(channelId)) "/dms/" else "/channels/"}$channelId/messages"
            val msg: Message = api.request(
                method = "POST", path = path, deserializer = Message.serializer(), body = body,
                headers = mapOf("Idempotency-Key" to sendId),
            )
            msg
        },
        recent = { channelId, threadId ->
            val path = if (threadId != null) {
                "/messages/$threadId/thread?limit=200&offset=0"
            } else {
                "/channels/$channelId/messages?limit=200&offset=0"
            }
            api.request<MessagesResponse>(method = "GET", path = path, deserializer = MessagesResponse.serializer()).messages
        },
        supportsIdempotency = { _state.value.supportsIdempotentSends },
        newId = newSendId,
        upload = { channelId, attachment, messageId ->
            val fields = buildMap {
                // Read at upload time, not construction, so an upload queued before hydrate omits
                // workspace_id rather than sending a null field.
                workspaceId?.let { put("workspace_id", it) }
                put("channel_id", channelId)
                // The message id ties the upload to its message, while the attachment id is the
                // Idempotency-Key, so a retried upload of the same attachment can be recognised as
                // a repeat.
                put("message_id", messageId)
            }
            api.sendMultipart(
                path = "/files/upload",
                fields = fields,
                fileField = "file",
                fileName = attachment.fileName,
                mimeType = attachment.mimeType,
                file = File(attachment.localPath),
                headers = mapOf("Idempotency-Key" to attachment.id),
            )
        },
        persist = { entries -> cache.save(entries, OUTBOX_LIST, accountScope(), OUTBOX_CHANNEL, OUTBOX_KEY) },
        releaseFile = { attachment ->
            runCatching {
                // Deletion is best-effort: runCatching swallows any failure so a leftover temp
                // copy never fails the delivery path.
                val file = File(attachment.localPath)
                file.delete()
                // Removes the per-attachment parent directory too; File.delete only succeeds on an
                // empty directory, so a shared or non-empty folder is left alone.
                file.parentFile?.delete()
            }
            Unit
        },
    ).also { it.onDelivered = MergeDelivered(this) }

    /** In-flight attachment upload, cancellable per-attachment from the composer tray. */
    private var attachJob: Job? = null
    /** The workspace resolved at hydrate time — attached to uploads. */
    var workspaceId: String? = null

    /** Message id to scroll to once it is loaded. */
    @Volatile
    var pendingJump: String? = null

    /** Directory holding attachment copies queued in the outbox. */
    var outboxDir: File? = null

    /** Whether the persisted outbox has been restored. */
    private var outboxRestored: Boolean = false

    // Start and stop are routed through the lazy typing tracker, so it is only created once the
    // local user first types; nowMillis is shared so tests can drive the throttle clock.
    private val typingThrottle: TypingThrottle =
        TypingThrottle({ typingThrottleStart() }, { typingThrottleStop() }, nowMillis)

    // Whether a network load has already replaced the instant cache-backed state for the open
    // channel.
    private var networkLoaded: Boolean = false
    // Bumped per fetch so a slower, older response can be told apart from the latest one and
    // dropped instead of overwriting newer state.
    private var fetchGeneration: Int = 0

    /** Scope for background work: the injected scope, else viewModelScope. */
    private val workScope: CoroutineScope get() = backgroundScope ?: viewModelScope

    // ── voice calls ──────────────────────────────────────────────────────────
    /** One-shot outcomes of the voice-call manager, observed by the chat screen. */
    private val _voiceEvents = Channel<VoiceEvent>(Channel.UNLIMITED)
    // receiveAsFlow delivers each event to one collector only; with an UNLIMITED buffer, events
    // sent while the screen is not collecting are kept until it resumes.
    val voiceEvents: Flow<VoiceEvent> = _voiceEvents.receiveAsFlow()

    /** Guards [onCallRequested]'s async check/start so rapid double-taps can't
     *  double-join. */
    @Volatile
    var voiceListening: Boolean = false
        private set

    // Monotonic counter local to this ViewModel; it restarts at zero for each new instance.
    private var agentStepSeq = 0

    /** Legacy AES-GCM decryptor; null until a personal key arrives after unlock. */
    var e2e: LegacyE2EService? = null

    /** Server message ids we already attempted decryption on (success or not),
     *  so a failing ciphertext isn't retried every batch. */
    private val decryptAttempted = HashSet<String>()

    /** Message ids whose replies have already been counted. */
    private val countedReplies = HashSet<String>()

    // Cache keys are combined with accountScope() and a channel, so equal keys in different
    // accounts never collide.
    suspend fun restoreOutbox() {
        // Set before any suspension so a second call, even one racing the first, returns at once;
        // a failed load is not retried.
        if (outboxRestored) return
        outboxRestored = true
        val restored = cache.load(OUTBOX_LIST, accountScope(), "outbox", "pending") ?: emptyList()
        delivery.restore(restored)
        // Pending sends are restored even when no outbox directory is set; only the file pass
        // below needs it.
        val dir = outboxDir ?: return
        val threads = cache.load(OUTBOX_LIST, accountScope(), "outbox", "thread") ?: emptyList()
        // Local attachment files still referenced by a pending send.
        val keep = (delivery.items.value + threads)
            .flatMap { it.attachments }
            .map { it.localPath }
            .toSet()
        // Runs on the IO dispatcher with the directory and the set of paths to keep.
        withContext(Dispatchers.IO, SweepOutboxFiles(dir, keep))
    }

    suspend fun resumePending(channelId: String) {
        delivery.resumable(channelId).forEach { delivery.send(it.id) }
    }

    val taskLinks: TaskLinkResolver by lazy {
        TaskLinkResolver(workScope, TaskLinkResolver.apiFetcher(api))
    }

    val typing: TypingTracker by lazy { TypingTracker(workScope, currentUserId) }

    private fun typingThrottleStart() {
        // No channel in state means no typing event is sent.
        getCurrentChannelId()?.let { socket.sendTyping(it) }
    }

    private fun typingThrottleStop() {
        getCurrentChannelId()?.let { socket.sendStopTyping(it) }
    }

    private fun getCurrentChannelId() = _state.value.channelId

    fun attach(events: Flow<SocketEvent>) {
        // At most one collector per ViewModel; a second attach while one is active is ignored
        // rather than replacing it.
        if (attachJob?.isActive == true) return
        attachJob = viewModelScope.launch(block = CollectSocketEvents(events, this))
    }

    fun detach() {
        attachJob?.cancel()
        // Cleared so a later attach starts a new collector instead of seeing a finished job.
        attachJob = null
    }

    /**
     * Switch to a channel: show its cached recent page, then fetch around a pending jump
     * target or the saved reading position (or the latest page), then the pins.
     */
    suspend fun loadChannel(channelId: String, isDM: Boolean) {
        // Ids are only added here, never removed, so the set keeps every DM seen.
        if (isDM) dmIds.add(channelId)

        // Restore the persisted outbox before anything else; this channel's undelivered
        // messages are resumed at the end of the load.
        restoreOutbox()

        // Reloading the channel already shown skips the reset, the cached paint and the
        // saved-position restore, and only resubscribes and refetches.
        val previous = getCurrentChannelId()
        val sameChannel = previous == channelId
        if (!sameChannel) {
            previous?.let {
                typingThrottle.stop()
                socket.unsubscribe(it)
            }
            // Bumped together with the reset below so that work started for the previous channel
            // can be told apart by its generation.
            fetchGeneration++
            // Reset to a fresh state for the new channel.
            _state.value = ChatState(channelId = channelId)
            networkLoaded = false
            resetDecryption()

            // Paint the cached recent page immediately, unless messages are already shown
            // for this channel.
            val cached = cache.load(MESSAGE_LIST, accountScope(), channelId, "recent")
            if (cached != null) {
                // The channel id and emptiness are re-checked inside the update, so a later switch
                // or messages that have already arrived are never overwritten by the cached page.
                _state.update { current ->
                    if (current.channelId == channelId && current.messages.isEmpty()) {
                        current.copy(messages = cached)
                    } else {
                        current
                    }
                }
            }
        }
        socket.subscribe(channelId)

        // A pending jump target wins: fetch the window around it instead of restoring the
        // saved position or pulling the latest page.
        val jump = pendingJump
        if (jump != null) {
            // Cleared before fetching so the target is used once, even if the fetch fails.
            pendingJump = null
            fetchMessages(around = jump)
            // Reveal the target if it landed; otherwise fall back to the latest page.
            if (_state.value.messages.any { it.id == jump }) {
                _state.update { it.copy(scrollTarget = jump) }
            } else {
                fetchMessages(around = null)
            }
        } else {
            // Load the saved reading position from disk on a channel change; a failed read
            // counts as none.
            val restored: ChatReadingPosition? =
                if (!sameChannel) runCatching {
                    cache.load(ChatReadingPosition.serializer(), accountScope(), channelId, "reading")
                }.getOrNull() else null

            // Positions at the latest message or without a message id are not restored; the latest
            // page already covers them.
            val restorable = restored?.takeIf { !it.isAtLatest && it.messageId != null }
            if (restorable != null) {
                // Only the anchor id is reused; the saved offset is dropped.
                _state.update { it.copy(reading = restorable.copy(offset = null)) }
                fetchMessages(around = restorable.messageId)
                // If the fetch failed or the anchor isn't in the fetched window, fall back to
                // the latest page.
                val anchorPresent = state.value.error == null &&
                    state.value.messages.any { it.id == restorable.messageId }
                if (anchorPresent) {
                    _state.update { it.copy(scrollTarget = restorable.messageId) }
                } else {
                    fetchMessages(around = null)
                }
            } else {
                fetchMessages(around = null)
            }
        }

        fetchPins()
        // Resume this channel's undelivered messages, only if the user is still on it.
        if (getCurrentChannelId() == channelId) resumePending(channelId)
    }

    fun unloadChannel(channelId: String) {
        // An unload for a channel that is no longer current, for example one arriving after a
        // switch, is ignored.
        if (getCurrentChannelId() != channelId) return
        // Captured before the state reset below, because the launched save may run after the state
        // is cleared.
        val finalReading = _state.value.reading
        // Save the reading position in the background.
        workScope.launch { saveReading(channelId, finalReading) }
        typingThrottle.stop()
        socket.unsubscribe(channelId)
        fetchGeneration++
        // Reset to an empty state.
        _state.value = ChatState()
        decryptAttempted.clear()
    }

    /** Refetch the latest page of the current channel, unless a load is already running. */
    fun refresh() {
        // No fetch is started while no channel is loaded or while a load is already running.
        if (getCurrentChannelId() != null && !_state.value.isLoading) {
            viewModelScope.launch { fetchMessages() }
        }
    }

    suspend fun fetchMessages(around: String? = null) {
        val channelId = getCurrentChannelId() ?: return
        // Taken before the request so any fetch started during the await makes this one stale.
        val gen = ++fetchGeneration
        val previousIds = _state.value.messages
            .map { it.id }.toSet()

        _state.update { it.copy(isLoading = true, error = null) }
        try {
            val aroundParam = around?.let { "&around=${encodePathSegment(it)}" } ?: ""
            val queryParams = "limit=50&offset=0$aroundParam"
            val response: MessagesResponse = api.request(
                method = "GET",
                path = "/channels/$channelId/messages?$queryParams",
                deserializer = MessagesResponse.serializer(),
            )
            // A newer fetch started while this one was in flight, so its result wins and this one
            // is dropped without acknowledging or persisting.
            if (gen != fetchGeneration) return

            for (msg in response.messages) {
                delivery.acknowledgeAndPersist(msg)
            }

            _state.update { current ->
                val serverIds = response.messages.map { it.id }.toSet()
                // Messages that appeared locally while the request was in flight and are not in the page.
                val unacked = if (around != null) emptyList<Message>()
                else { current.messages.filter { it.id !in previousIds && it.id !in serverIds } }
                // Backfill applies only to a plain refresh after an earlier network load while not
                // viewing history, so older messages already scrolled in stay in front of the
                // newest page.
                val backfill = if (around == null && !current.showingHistory && networkLoaded) {
                    olderThanWindow(current.messages, response.messages)
                } else emptyList()
                current.copy(
                    isLoading = false,
                    messages = backfill + response.messages + unacked,
                    offset = if (backfill.isNotEmpty()) backfill.size + response.messages.size
                                 else (response.offset ?: 0) + response.messages.size,
                    hasMoreMessages = if (backfill.isNotEmpty()) current.hasMoreMessages || response.messages.size >= 50
                                      else response.messages.size >= 50,
                    supportsIdempotentSends = response.supportsIdempotentSends ?: false,
                    showingHistory = around != null,
                )
            }
            networkLoaded = true
            updateAgentThinkingState()
            if (around == null) saveRecent(channelId)
            decryptPending()
        } catch (e: ApiException) {
            if (gen != fetchGeneration) return
            _state.update { it.copy(isLoading = false, error = e.userMessage) }
        }
    }

    // Already loaded messages that precede the first overlap with the new page and are not part of it.
    private fun olderThanWindow(loaded: List<Message>, page: List<Message>): List<Message> {
        if (loaded.isEmpty() || page.isEmpty()) return emptyList()
        val pageIds = page.map { it.id }.toSet()
        val overlapIdx = loaded.indexOfFirst { it.id in pageIds }
        // Index 0 means the first loaded message is already in the page, so nothing older needs
        // keeping; -1 means no overlap, and keeping the loaded list could splice a disjoint range
        // onto the page.
        if (overlapIdx <= 0) return emptyList()
        return loaded.subList(0, overlapIdx).filter { it.id !in pageIds }
    }

    suspend fun jumpTo(messageId: String) {
        if (_state.value.messages.none { it.id == messageId }) {
            fetchMessages(around = messageId)
            // The around-fetch may have returned without the message, or failed, setting only an
            // error.
            if (_state.value.messages.none { it.id == messageId }) {
                _state.update { it.copy(notice = "This message is no longer available.") }
                return
            }
        }
        _state.update { it.copy(scrollTarget = messageId) }
    }

    fun jumpToAsync(messageId: String) {
        viewModelScope.launch { jumpTo(messageId) }
    }

    /**
     * Jump to the newest content. While history is being shown, fetch the
     * latest page first, then scroll to the bottom and mark the reading
     * position as having reached the latest message.
     */
    suspend fun jumpToLatest() {
        // History must be replaced by the latest page before scrolling, otherwise the bottom
        // target would point into old content.
        if (_state.value.showingHistory) fetchMessages()
        _state.update { state -> state.copy(scrollTarget = "__latest__", reading = state.reading.reachedLatest()) }
    }

    fun jumpToLatestAsync() {
        viewModelScope.launch { jumpToLatest() }
    }

    /**
     * Clear the scroll target once it has been consumed.
     */
    fun consumeScrollTarget() {
        _state.update {
            it.copy(
                scrollTarget = null
            )
        }
    }

    fun onReadingChanged(isAtLatest: Boolean, anchorMessageId: String?) {
        _state.update { state ->
            val current = state.reading
            val next = when {
                isAtLatest && !state.showingHistory -> {
                    current.reachedLatest().copy(
                        messageId = anchorMessageId
                    )
                }
                else -> {
                    // Keeps the previous message id when no anchor is given, and clears the
                    // at-latest flag.
                    current.copy(anchorMessageId ?: current.messageId, false)
                }
            }
            // Returns the same state when nothing changed, so collectors are not notified.
            if (next == current) state else state.copy(reading = next)
        }
    }

    private suspend fun saveReading(channelId: String, reading: ChatReadingPosition) {
        // Failures are swallowed; a lost reading position is not reported to the user.
        runCatching {
            cache.save(reading, ChatReadingPosition.serializer(), accountScope(), channelId, "reading")
        }
    }

    fun loadMore() { viewModelScope.launch { loadMoreMessages() } }

    suspend fun loadMoreMessages() {
        val current = _state.value
        val channelId = current.channelId ?: return
        // Skips while any load is in flight, so two overlapping requests cannot read the same
        // offset.
        if (!current.hasMoreMessages || current.isLoadingMore || current.isLoading) return

        val generation = fetchGeneration
        _state.update { it.copy(isLoadingMore = true, paginationError = null) }
        try {
            val response = api.request(
                method = "GET",
                path = "/channels/$channelId/messages?limit=50&offset=${current.offset}",
                deserializer = MessagesResponse.serializer()
            )

            // The response can arrive after a newer fetch started; its page would belong to
            // different state, so it is dropped and only the loading flag is cleared, and only if
            // the channel is unchanged.
            if (generation != fetchGeneration) {
                _state.update { state -> if (state.channelId == channelId) state.copy(isLoadingMore = false) else state }
                return
            }

            _state.update {
                // Messages already shown are filtered out so an overlapping page never duplicates
                // entries; older ones go in front.
                val existingIds = it.messages.map { message -> message.id }.toSet()
                val olderUnique = response.messages.filter { message -> message.id !in existingIds }
                it.copy(
                    messages = olderUnique + it.messages,
                    offset = it.offset + response.messages.size,
                    hasMoreMessages = response.messages.size >= 50,
                    isLoadingMore = false
                )
            }
        } catch (_: ApiException) {
            if (generation != fetchGeneration) {
                _state.update { state -> if (state.channelId == channelId) state.copy(isLoadingMore = false) else state }
                return
            }
            _state.update {
                it.copy(
                    isLoadingMore = false,
                    paginationError = "Could not load older messages. Tap to retry."
                )
            }
        }
    }

    // ---- Messages ----
    suspend fun handleSocketEvent(event: SocketEvent) {
        // Every event is ignored until a channel is open.
        val channelId = getCurrentChannelId() ?: return
        val d = event.data
        when (event.type) {
            "workspace.resync" -> {
                // Drop cached decryption, then reload the timeline unless a load or
                // the history view is active.
                resetDecryption()
                // When a load or history view is active, only pending decryption runs so the
                // visible timeline is not replaced.
                if (!_state.value.isLoading && !_state.value.showingHistory) fetchMessages() else decryptPending()
                resumePending(channelId)
            }
            "reaction.add" -> {
                val messageId = d["message_id"]?.stringOrNull() ?: return
                val rid = d["id"]?.stringOrNull() ?: return
                val reaction = Reaction(
                    id = rid,
                    messageId = messageId,
                    userId = d["user_id"]?.stringOrNull() ?: return,
                    emoji = d["emoji"]?.stringOrNull() ?: return,
                )
                _state.update {
                    it.copy(messages = it.messages.map { m ->
                        if (m.id != messageId) m
                        else m.copy(reactions = m.reactions.orEmpty().let { list ->
                            if (list.any { r -> r.id == reaction.id }) list else list + reaction
                        })
                    })
                }
            }
            "reaction.remove" -> {
                val messageId = d["message_id"]?.stringOrNull() ?: return
                val userId = d["user_id"]?.stringOrNull() ?: return
                val emoji = d["emoji"]?.stringOrNull() ?: return
                _state.update {
                    it.copy(messages = it.messages.map { m ->
                        if (m.id != messageId) m
                        else m.copy(reactions = m.reactions?.filterNot { r -> r.emoji == emoji && r.userId == userId })
                    })
                }
            }
            "message.pins_changed" -> {
                val messageId = d["message_id"]?.stringOrNull() ?: return
                // Any value other than the JSON primitive true, including a missing field, counts
                // as unpinned.
                val pinned = (d["pinned"] as? JsonPrimitive)?.content == "true"
                applyPinChange(messageId, pinned)
                // Pins are refetched only when pinning and only if a pin list has already been
                // loaded.
                if (pinned && _state.value.pins != null) workScope.launch { fetchPins() }
            }
            "message.update" -> {
                val m = decodeMessage(event) ?: return
                // Either the decoded channel or the event's channel may match, so a message is
                // accepted when only one of them carries this channel's id.
                if (m.channelId != channelId && event.channelId != channelId) return
                // Dropping the cached decryption for this id makes the edited content be shown as
                // sent until decryptPending runs again.
                _state.update { it.copy(messages = it.messages.map { existing -> if (existing.id == m.id) m else existing }, decrypted = it.decrypted - m.id) }
                updateAgentThinkingState()
                // Clearing the attempt marker lets decryptPending retry this message after an
                // edit; without it the edited ciphertext would stay undecrypted.
                if (m.encrypted == true) { decryptAttempted.remove(m.id); workScope.launch { decryptPending() } }
                // Forward voice events while the voice session is listening.
                if (voiceListening) VoiceLogic.events(event.data).forEach { _voiceEvents.trySend(it) }
            }
            "message.delete" -> {
                val messageId = d["id"]?.stringOrNull() ?: return
                _state.update { it.copy(messages = it.messages.filterNot { m -> m.id == messageId }) }
            }
            "message.new" -> {
                val m = decodeMessage(event) ?: return
                if (m.channelId != channelId && event.channelId != channelId) return
                // Returning here skips typing, thinking-state and read-marking updates for
                // replies.
                if (m.parentId != null) {
                    // Replies are acknowledged and persisted but not appended to the
                    // channel timeline; onReply handles them.
                    delivery.acknowledgeAndPersist(m)
                    onReply(m)
                    return
                }
                delivery.acknowledgeAndPersist(m)
                val senderId = m.user?.id
                if (senderId != null) typing.onStopTyping(channelId, senderId)
                val isLocalSender = senderId != null && senderId == currentUserId()
                _state.update { current ->
                    if (current.messages.any { it.id == m.id }) return@update current
                    when {
                        // While history is shown the message is not appended to the timeline; it
                        // is only recorded as received and atBottom is cleared.
                        current.showingHistory -> current.copy(reading = current.reading.copy(atBottom = false).received(listOf(m.id)))
                        // The local user's own message is appended without being recorded as
                        // received in the reading state.
                        isLocalSender -> current.copy(messages = current.messages + m)
                        else -> current.copy(messages = current.messages + m, reading = current.reading.received(listOf(m.id)))
                    }
                }
                updateAgentThinkingState()
                if (m.encrypted == true) workScope.launch { decryptPending() }
                // Mark the channel read on the server right away.
                workScope.launch {
                    // Failures are swallowed so a failed mark-read never affects message handling.
                    runCatching { api.send("POST", "/channels/$channelId/mark-read/") }
                }
            }
            "agent.step" -> {
                val id = d["id"]?.stringOrNull() ?: return
                // Frames for another channel only count if they belong to a message shown here.
                if (event.channelId != channelId && _state.value.messages.none { it.id == id }) return
                val seq = (d["seq"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0
                // A positive seq no newer than the highest seen is dropped as a replay; a seq of 0
                // or a missing/unparseable seq always passes and never moves agentStepSeq.
                // Example: after seq 7, frames 5 and 7 are ignored, 8 is applied.
                if (seq > 0 && seq <= agentStepSeq) return  // stale/replayed frame
                if (seq > 0) agentStepSeq = seq
                val agentWorking = (d["agent_working"] as? JsonPrimitive)?.content == "true"
                val stepsJson = d["agent_steps"]
                val steps = stepsJson?.let { AgentStep.decode(it) }
                val streamContent = d["streaming_content"]?.stringOrNull()
                _state.update {
                    // A frame without agent_steps keeps the previous steps.
                    val nextSteps = steps ?: it.agentSteps
                    it.copy(
                        isAgentThinking = it.isAgentThinking || agentWorking,
                        agentSteps = nextSteps,
                        streaming = if (streamContent.isNullOrEmpty()) it.streaming - id else it.streaming + (id to streamContent),
                    )
                }
            }
            "typing", "stop_typing" -> {
                // The payload's channel and user take precedence over the event envelope; the
                // event is ignored if neither supplies one.
                val channel = d["channel_id"]?.stringOrNull() ?: event.channelId ?: return
                val user = d["user_id"]?.stringOrNull() ?: event.userId ?: return
                if (event.type == "typing") typing.onTyping(channel, user) else typing.onStopTyping(channel, user)
            }
        }
    }


    fun onComposerTextChanged(text: String) {
        getCurrentChannelId() ?: return
        typingThrottle.onTextChanged(text)
    }

    fun sendMessage(
        content: String,
        attachments: List<OutboxAttachment> = emptyList(),
        parentId: String? = null,
    ): Boolean {
        val sendId = enqueue(content, attachments, parentId) ?: return false
        // The outbox is saved before sending, so a queued message is already stored when the send
        // begins.
        workScope.launch {
            delivery.persistNow(); delivery.send(sendId)
        }
        return true
    }

    fun sendMessage(content: String): Boolean = sendMessage(content, emptyList())

    fun sendVoiceMessage(content: String): Boolean {
        val channelId = getCurrentChannelId() ?: return false
        val pending = delivery.enqueue(
            channelId = channelId,
            content = content.trim(),
            voiceMode = true,
        )
            ?: return false
        workScope.launch { delivery.send(pending.id) }
        return true
    }

    fun startVoiceEvents() {
        // Empties the channel without suspending: tryReceive fails once nothing is buffered, so
        // events left from a finished session never reach the next listener.
        while (true) {
            // Discard any output emitted after a session ended but before the next begins.
            if (_voiceEvents.tryReceive().isFailure) break
        }
        voiceListening = true
    }

    fun stopVoiceEvents() {
        voiceListening = false
        // Clears the flag before draining, so events buffered by a session that already ended are
        // dropped and not delivered later.
        while (true) {
            if (_voiceEvents.tryReceive().isFailure) break
        }
    }

    suspend fun sendMessageNow(
        content: String,
        attachments: List<OutboxAttachment> = emptyList(),
        parentId: String? = null,
    ): String? {
        // Returns null when there is no open channel or the outbox rejects the message; otherwise
        // it returns the id after the send call returns.
        val sendId = enqueue(content, attachments, parentId) ?: return null
        delivery.send(sendId)
        return sendId
    }

    private fun enqueue(
        content: String,
        attachments: List<OutboxAttachment>,
        parentId: String?,
    ): String? {
        val channelId = getCurrentChannelId() ?: return null
        val pending = delivery.enqueue(
            channelId = channelId,
            content = content.trim(),
            parentId = parentId,
            attachments = attachments,
        )
            ?: return null
        // Only a top-level message clears the typing state, so a reply in a thread leaves the
        // composer's typing signal running.
        if (parentId == null) {
            typingThrottle.stop()
        }
        return pending.id
    }

    fun retrySend(id: String) {
        workScope.launch { delivery.send(id) }
    }

    fun discardSend(id: String) {
        delivery.discard(id)
        workScope.launch { delivery.persistNow() }
    }

    internal fun mergeDelivered(message: Message) {
        if (message.parentId != null) {
            onReply(message); return
        }
        _state.update { current ->
            if (message.channelId != null && message.channelId != current.channelId) return@update current
            val index = current.messages.indexOfFirst { it.id == message.id }
            // An existing id is replaced in place and keeps its position, while a new id is added
            // at the end, so a redelivery never shows up twice.
            val nextMessages = if (index >= 0) current.messages.toMutableList()
                .apply { set(index, message) } else current.messages + message
            current.copy(messages = nextMessages)
        }
    }

    suspend fun toggleReaction(messageId: String, emoji: String) {
        val userId = currentUserId() ?: return
        val existing = _state.value.messages.firstOrNull { it.id == messageId } ?: return
        // If this user already has a reaction with this emoji it is removed, otherwise one is
        // added. Nothing happens when no user is signed in or the message is not loaded.
        if (existing.reactions.orEmpty().any { it.emoji == emoji && it.userId == userId }) {
            removeReaction(messageId, emoji)
        } else {
            addReaction(messageId, emoji)
        }
    }

    fun toggleReactionAsync(messageId: String, emoji: String) {
        workScope.launch { toggleReaction(messageId, emoji) }
    }

    suspend fun addReaction(messageId: String, emoji: String) {
        try {
            val reaction: Reaction = api.request(
                "POST", "/messages/$messageId/reactions",
                Reaction.serializer(), buildJsonObject { put("emoji", JsonPrimitive(emoji)) },
            )
            _state.update { current ->
                current.copy(
                    messages = current.messages.map { m ->
                        if (m.id != messageId) return@map m
                        // A message with null reactions is treated as having none, so the first
                        // reaction creates the list.
                        val existing = m.reactions.orEmpty()
                        // Skip if the same reaction is already present (by id or by emoji and user).
                        if (existing.any {
                                it.id == reaction.id || (it.emoji == reaction.emoji && it.userId == reaction.userId)
                            }
                        ) return@map m
                        m.copy(reactions = existing + reaction)
                    },
                )
            }
        } catch (_: ApiException) {
            // Reaction failures are silently ignored.
        }
    }

    suspend fun removeReaction(messageId: String, emoji: String) {
        // Read before the network call, so a user change during the request does not alter which
        // reactions are filtered out.
        val currentUserId = currentUserId()
        try {
            // The emoji goes into the path percent-encoded, since it may hold characters that are
            // not valid in a URL path segment.
            api.send("DELETE", "/messages/$messageId/reactions/${encodePathSegment(emoji)}/")
            _state.update { current ->
                current.copy(
                    messages = current.messages.map { m ->
                        if (m.id != messageId) m else m.copy(
                            reactions = m.reactions?.filterNot {
                                // Removes only the caller's own reaction with this emoji; other
                                // users' reactions with the same emoji stay. The user id is read
                                // once before the request.
                                it.emoji == emoji && it.userId == currentUserId
                            },
                        )
                    },
                )
            }
        } catch (_: ApiException) {
            // Removal failures are silently ignored.
        }
    }

    suspend fun editMessage(id: String, content: String): Boolean {
        val text = content.trim()
        // Whitespace-only content is rejected without a request; the trimmed text is what gets
        // sent.
        if (text.isEmpty()) return false
        return try {
            val edited: Message = api.request(
                "PUT", "/messages/$id/",
                Message.serializer(), buildJsonObject { put("content", JsonPrimitive(text)) },
            )
            // Local state changes only after the server accepts the edit, and the whole message is
            // replaced with the server's copy.
            _state.update { current ->
                current.copy(messages = current.messages.map { if (it.id == id) edited else it })
            }
            true
        } catch (e: ApiException) {
            // A failed edit leaves the message unchanged and shows the error, unlike reactions,
            // whose failures are silent.
            _state.update { it.copy(actionError = e.userMessage) }
            false
        }
    }

    fun editMessageAsync(id: String, content: String) {
        workScope.launch { editMessage(id, content) }
    }

    suspend fun deleteMessage(id: String) {
        try {
            api.send("DELETE", "/messages/$id/")
            // The id is also dropped from pinnedIds so no pin points at a deleted message.
            _state.update { s ->
                s.copy(
                    messages = s.messages.filterNot { it.id == id },
                    pinnedIds = s.pinnedIds - id,
                )
            }
        } catch (e: ApiException) {
            _state.update { it.copy(actionError = e.userMessage) }
        }
    }

    fun deleteMessageAsync(id: String) {
        workScope.launch { deleteMessage(id) }
    }


    // ── Pinning ───────────────────────────────────────────────────────────────

    /**
     * Pin or unpin a message (`pinned` true → PUT, false → DELETE
     * /messages/{id}/pin), then apply the change locally. When pinning while
     * the channel's pins are loaded, the pins are fetched again.
     */
    suspend fun setPinned(id: String, pinned: Boolean) {
        try {
            val method = if (pinned) "PUT" else "DELETE"
            api.send(method, "/messages/$id/pin")
            // Local state changes only after the request succeeds; a thrown ApiException skips it
            // and sets the error instead.
            applyPinChange(id, pinned)
            // Unpin is applied locally without a refetch; pinning refetches because the local
            // change only adds the id, and the server's pin entry is needed to show it in the
            // loaded list.
            if (pinned && _state.value.pins != null) fetchPins()
        } catch (e: ApiException) {
            _state.update { it.copy(actionError = e.userMessage) }
        }
    }

    /** Fire [setPinned] in the background. */
    fun setPinnedAsync(id: String, pinned: Boolean) {
        // The launched call handles its own ApiException, so failures surface through state rather
        // than the scope.
        workScope.launch { setPinned(id, pinned) }
    }

    /** Update the pinned-id set and, on unpin, drop the message from the loaded pins. */
    private fun applyPinChange(id: String, pinned: Boolean) {
        _state.update {
            it.copy(
                pinnedIds = if (pinned) it.pinnedIds + id else it.pinnedIds - id,
                pins = if (!pinned) it.pins?.filterNot { p -> p.message.id == id } else it.pins,
            )
        }
    }

    /**
     * GET /channels/{channelId}/pins — fetch the current channel's pinned
     * messages and keep [ChatState.pinnedIds] in sync with them. On failure the
     * pins fall back to an empty list if none were loaded yet.
     */
    suspend fun fetchPins() {
        // With no current channel there is nothing to fetch, and state stays untouched.
        val cid = getCurrentChannelId() ?: return
        try {
            val pins = api.request(
                "GET",
                "/channels/$cid/pins",
                PinsResponse.serializer(),
            ).pins
            _state.update {
                // Drop if the active channel changed mid-flight.
                if (it.channelId != cid) it
                else it.copy(pins = pins, pinnedIds = pins.map { p -> p.message.id }.toSet())
            }
        } catch (e: ApiException) {
            _state.update {
                // On failure keep already-loaded pins; only a never-loaded (null) list becomes
                // empty, so the pins view leaves its unloaded state instead of waiting forever.
                if (it.channelId != cid) it else it.copy(pins = it.pins ?: emptyList())
            }
        }
    }

    /** Background pins refresh. */
    fun fetchPinsAsync() {
        workScope.launch { fetchPins() }
    }

    // ── Forward-to-channel ───────────────────────────────────────────────────

    /**
     * Forward a message into another channel with an optional comment (POST
     * /messages/{id}/forward, body {channel_ids:[id], comment}). Returns true
     * when the server reports at least one forwarded copy; otherwise an error
     * is set on the state and false is returned.
     */
    suspend fun forwardMessage(
        messageId: String,
        toChannelId: String,
        comment: String = "",
    ): Boolean {
        val body = buildJsonObject {
            // The endpoint takes a list of targets; this call always sends exactly one.
            put("channel_ids", JsonArray(listOf(JsonPrimitive(toChannelId))))
            // The comment is sent trimmed, so an all-whitespace comment goes out as an empty
            // string.
            put("comment", JsonPrimitive(comment.trim()))
        }
        return try {
            val resp = api.request(
                "POST",
                "/messages/$messageId/forward",
                ForwardResponse.serializer(),
                body,
            )
            // An empty forwarded list means the server accepted the call but made no copy, so it
            // counts as failure.
            val ok = resp.forwarded.isNotEmpty()
            // Skipped destinations are reported with the result.
            val skipped = if (resp.skipped.isEmpty()) "" else " (${resp.skipped.size} skipped)"
            if (ok) {
                _state.update { it.copy(notice = "Forwarded$skipped") }
            } else {
                _state.update { it.copy(actionError = "Could not forward the message to that conversation.$skipped") }
            }
            ok
        } catch (e: ApiException) {
            _state.update { it.copy(actionError = e.userMessage) }
            false
        }
    }

    /** Fire [forwardMessage] into [toChannelId] in the background. */
    fun forwardMessageAsync(messageId: String, toChannelId: String, comment: String) {
        workScope.launch { forwardMessage(messageId, toChannelId, comment) }
    }

    /** Forgets past decryption attempts and lets the E2E service retry missing keys. */
    private suspend fun resetDecryption() {
        decryptAttempted.clear()
        // Clearing the attempt set first lets the next decryptPending retry messages whose keys
        // were missing.
        e2e?.retryMissing()
    }

    /** Attempts to decrypt the pending DM ciphertexts of the current channel. */
    suspend fun decryptPending() {
        val e2e = this.e2e ?: return
        val me = currentUserId() ?: return
        val cid = getCurrentChannelId() ?: return
        // Messages outside DM channels are never decrypted, even when flagged as encrypted.
        if (cid !in dmIds) return
        // Skips messages already decrypted into state, so a refetch of the same channel does not
        // decode them again.
        val pending = _state.value.messages.filter { m ->
            m.encrypted == true && m.id !in decryptAttempted && m.id !in _state.value.decrypted
        }
        for (m in pending) {
            // Marked before decrypting, so a message whose decrypt returns null is never retried
            // until resetDecryption clears the set.
            decryptAttempted.add(m.id)
            val plain = e2e.decrypt(cid, m.content, me) ?: continue
            // Drop the result if the user switched channels while we decoded.
            _state.update { s ->
                if (s.channelId == cid) s.copy(decrypted = s.decrypted + (m.id to plain)) else s
            }
        }
    }

    /** Drops transient action notices. */
    fun clearActionMessages() {
        _state.update {
            it.copy(
                notice = null,
                actionError = null,
            )
        }
    }

    private fun updateAgentThinkingState() {
        _state.update { current ->
            val last = current.messages.lastOrNull()
            if (last != null && last.isBotMessage) {
                val active = last.agentWorking == true
                // A bot message that is no longer working ends the turn, so the step sequence
                // restarts at zero for the next turn.
                if (!active) agentStepSeq = 0
                current.copy(
                    isAgentThinking = active,
                    agentSteps = AgentStep.decode(last.agentSteps),
                    streaming = if (active) current.streaming else current.streaming - last.id,
                )
            } else if (!current.isAgentThinking) {
                agentStepSeq = 0
                current.copy(
                    agentSteps = emptyList(),
                    streaming = emptyMap(),
                )
            } else {
                current
            }
        }
    }

    /** Resolves a pending agent action. Returns null on success, otherwise a message for the user. */
    suspend fun resolvePendingAction(
        actionId: String?,
        approved: Boolean,
        responseData: String?,
    ): String? {
        // A null or non-UUID id is rejected before any request, since the id is placed straight
        // into the URL path.
        if (!actionId.isUuid()) return "This request can't be answered here."
        return try {
            api.send(
                "POST",
                "/pending-actions/$actionId/resolve",
                buildJsonObject {
                    put("approved", JsonPrimitive(approved))
                    if (responseData != null) put("response_data", JsonPrimitive(responseData))
                },
            )
            fetchMessages()
            null
        } catch (error: ApiException) {
            // On a conflict, refresh so the action's current state shows.
            if ((error as? ApiException.Http)?.status == 409 ||
                (error as? ApiException.Http)?.code?.startsWith("ACTION_") == true ||
                (error as? ApiException.Http)?.code == "CONFLICT"
            ) {
                fetchMessages()
            }
            // A blank server message falls back to a generic retry hint.
            error.userMessage.ifBlank { "Couldn't resolve this action. Try again." }
        }
    }

    /** Bumps the parent's reply count and sets its latestReplyAt on a reply. */
    fun onReply(reply: Message) {
        val parentId = reply.parentId ?: return
        // A reply seen twice, say from both the socket and a refetch, bumps the parent's count
        // only once.
        if (!countedReplies.add(reply.id)) return
        _state.update { s ->
            val updated = s.messages.map { m ->
                if (m.id == parentId) {
                    // A reply with no created time keeps the parent's existing latestReplyAt
                    // rather than clearing it.
                    val replyAt = reply.created ?: m.latestReplyAt
                    m.copy(replyCount = (m.replyCount ?: 0) + 1, latestReplyAt = replyAt)
                } else {
                    m
                }
            }
            s.copy(messages = updated)
        }
    }

    // A malformed socket payload yields null instead of throwing.
    private fun decodeMessage(ev: SocketEvent): Message? = runCatching {
        nzeroJson.decodeFromJsonElement(Message.serializer(), ev.data)
    }.getOrNull()

    private suspend fun saveRecent(channelId: String) {
        // Saves nothing if the user has already moved to another channel, so one channel's
        // messages never land in another's cache.
        val msgs = _state.value.takeIf { it.channelId == channelId }?.messages
            ?: return
        // Only the newest 100 messages are kept, and a failed write is ignored because the cache
        // is not required for correctness.
        runCatching { cache.save(msgs.takeLast(100), MESSAGE_LIST, accountScope(), channelId, "recent") }
    }

    companion object {
        private const val RECENT_LIMIT = 100
        /** Page size for a channel fetch. */
        const val PAGE_SIZE = 50
        // Keys for separate cache slots; each must stay distinct from the others so stored lists
        // don't overwrite one another.
        private const val READING_KEY = "reading"
        private const val OUTBOX_CHANNEL = "outbox"
        private const val OUTBOX_KEY = "pending"
        // Serializers are built once and reused for every cache load and save instead of per call.
        private val MESSAGE_LIST: KSerializer<List<Message>> = ListSerializer(Message.serializer())
        // The outbox is saved as a whole list under one account-wide slot, so every save replaces
        // all pending sends at once.
        private val OUTBOX_LIST: KSerializer<List<PendingSend>> = ListSerializer(PendingSend.serializer())
        /** Cache slot for one open thread's history; unique per thread id (never a channel id). */
        const val THREAD_OUTBOX_KEY = "thread"
        /** Sentinel scroll target meaning "bottom" (the newest messages window). */
        const val LATEST = "__latest__"
        private const val RECENT_KEY = "recent"

        fun factory(
            api: ApiClient,
            cache: DiskCache,
            socket: ChatSocket,
            currentUserId: () -> String?,
            accountScope: () -> String,
        ): ViewModelProvider.Factory =
            ChatViewModelFactory(api, cache, socket, accountScope, currentUserId)

        /** Emoji offered as quick reactions. */
        val QUICK_REACTIONS = listOf("👍", "❤️", "😂", "🎉", "😮", "😢", "🙏", "✅")

        /** URL-encodes a path segment, with spaces as %20 instead of +. */
        fun encodePathSegment(value: String): String =
            URLEncoder.encode(value, "UTF-8").replace("+", "%20")
    }
}
