package com.fenraro.app.feature.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenraro.app.core.cache.DiskCache
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.realtime.SocketEvent
import com.fenraro.app.feature.chat.text.TaskLinkResolver
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

class ChatViewModel(
    private val api: ApiClient,
    private val cache: DiskCache,
    private val socket: ChatSocket,
    private val currentUserId: () -> String?,
    private val accountScope: () -> String,
    private val delivery: MessageDelivery,
) : ViewModel() {

    private var attachJob: Job? = null

    private var outboxDir: File? = null

    private var outboxRestored = false

    private val _state = MutableStateFlow(ChatState())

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
        withContext(Dispatchers.IO, ChatViewModelRestoreOutboxClosure2x1(dir, keep))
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
        attachJob = viewModelScope.launch(block = ChatViewModelAttachClosure(events, this))
    }

    fun detach() {
        attachJob?.cancel()
        // Cleared so a later attach starts a new collector instead of seeing a finished job.
        attachJob = null
    }

    companion object {
        private val OUTBOX_LIST: KSerializer<List<PendingSend>> = ListSerializer(PendingSend.serializer())
    }
}
