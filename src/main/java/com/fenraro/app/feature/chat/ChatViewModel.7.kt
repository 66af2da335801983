package com.fenraro.app.feature.chat

import androidx.lifecycle.ViewModel
import com.fenraro.app.core.model.Message
import com.fenraro.app.feature.chat.voice.VoiceEvent
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChatViewModel(
    private val currentUserId: () -> String?,
    private val _state: MutableStateFlow<ChatState>,
    val delivery: MessageDelivery,
    private val typingThrottle: TypingThrottle,
    private val _voiceEvents: Channel<VoiceEvent>,
    val voiceEvents: Flow<VoiceEvent>,
) : ViewModel() {

    @Volatile
    var voiceListening: Boolean = false
        private set

    fun onComposerTextChanged(text: String) {
        currentChannelId ?: return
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
        val channelId = currentChannelId ?: return false
        val pending = delivery.enqueue(
            channelId = channelId,
            content = content.trim(),
            isVoice = true,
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
        val channelId = currentChannelId ?: return null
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

}
