/*
 * Immutable snapshot of a huddle chat: session, messages, reactions, unread count, open, loading
 * and sending flags, error and older-page counter.
 */
package com.fenraro.app.feature.huddle

data class HuddleConversationState(
    val sessionId: String? = null,
    val messages: List<HuddleChatMessage> = emptyList(),
    val reactions: List<HuddleReaction> = emptyList(),
    val unread: Int = 0,
    val isOpen: Boolean = false,
    val isLoading: Boolean = false,
    val isSending: Boolean = false,
    val error: String? = null,
    val olderPage: Int = 0,
)
