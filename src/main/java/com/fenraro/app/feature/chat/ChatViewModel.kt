package com.fenraro.app.feature.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenraro.app.core.cache.DiskCache
import com.fenraro.app.core.model.Message
import com.fenraro.app.core.model.MessagesResponse
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.feature.chat.e2e.LegacyE2EService
import com.fenraro.app.feature.chat.voice.VoiceEvent
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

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
    private val currentUserId: () -> String = { defaultCurrentUserId() },
    private val nowMillis: () -> Long = ChatViewModelClosure2,
    // Source of send ids; a random UUID per send by default.
    newSendId: () -> String = { UUID.randomUUID().toString() },
) : ViewModel() {
    private val _state = MutableStateFlow(ChatState())
    val state: StateFlow<ChatState> = _state.asStateFlow()

    /** Channel ids that are DMs — routes sends to /dms/ instead of /channels/. */
    private val dmIds = HashSet<String>()

    /** Side-effect-free model of message delivery; this ViewModel owns IO + publication. */
    val delivery: MessageDelivery = MessageDelivery(
        request = { channelId, body, sendId ->
            val path = "${if (dmIds.contains(channelId)) "/dms/" else "/channels/"}$channelId/messages"
            val msg: Message = api.request(
                method = "POST", path = path, serializer = Message.serializer(), body = body,
                headers = mapOf("Idempotency-Key" to sendId),
            )
            msg
        },
        fetchThreadForReconcile = { channelId, threadId ->
            val path = if (threadId != null) {
                "/messages/$threadId/thread?limit=200&offset=0"
            } else {
                "/channels/$channelId/messages?limit=200&offset=0"
            }
            api.request<MessagesResponse>(method = "GET", path = path, serializer = MessagesResponse.serializer()).messages
        },
        supportsIdempotency = { _state.value.supportsIdempotentSends },
        newSendId = newSendId,
        uploadAttachment = { channelId, attachment, messageId ->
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
                localFile = File(attachment.localPath),
                headers = mapOf("Idempotency-Key" to attachment.id),
            )
        },
        persist = { entries -> cache.save(entries, OUTBOX_LIST, accountScope(), OUTBOX_CHANNEL, OUTBOX_KEY) },
        deleteTempAttachment = { attachment ->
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
    ).also { it.onDelivered = ChatViewModelDeliveryClosure7x1(this) }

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

    /** nzd:// links on the current channel page → display names (lazy). */
    private val taskLinks: TaskLinkResolver by lazy { createTaskLinks(this) }

    /** Who is typing here; broadcasts the local user's own typing. */
    private val typing: TypingTracker by lazy { createTyping(this) }
    // Start and stop are routed through the lazy typing tracker, so it is only created once the
    // local user first types; nowMillis is shared so tests can drive the throttle clock.
    private val typingThrottle: TypingThrottle =
        TypingThrottle({ onThrottleStart(typing) }, { onThrottleStop(typing) }, nowMillis)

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
    private var voiceListening: Boolean = false

    // Monotonic counter local to this ViewModel; it restarts at zero for each new instance.
    private var agentStepSeq = 0

    /** Legacy AES-GCM decryptor; null until a personal key arrives after unlock. */
    private var e2e: LegacyE2EService? = null

    /** Server message ids we already attempted decryption on (success or not),
     *  so a failing ciphertext isn't retried every batch. */
    private val decryptAttempted = HashSet<String>()

    /** Message ids whose replies have already been counted. */
    private val countedReplies = HashSet<String>()

    // Cache keys are combined with accountScope() and a channel, so equal keys in different
    // accounts never collide.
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

        /** Emoji offered as quick reactions. */
        private val QUICK_REACTIONS = listOf("😊", "👍", "✅", "❤️", "👀", "🎉")
    }
}
