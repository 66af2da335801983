package com.fenraro.app.feature.chat

import com.fenraro.app.core.model.Message
import com.fenraro.app.feature.chat.agent.AgentStep

/** Per-chat UI state. */
data class ChatState(
    val channelId: String? = null,
    val messages: List<Message> = emptyList(),
    val isLoading: Boolean = false,
    val isLoadingMore: Boolean = false,
    val hasMoreMessages: Boolean = false,
    val offset: Int = 0,
    val error: String? = null,
    /** A "load older failed" note, kept distinct from the blocking [error]. */
    val paginationError: String? = null,
    /** Whether the server supports idempotent sends. */
    val supportsIdempotentSends: Boolean = false,
    /** IDs of messages currently pinned in this conversation. */
    val pinnedIds: Set<String> = emptySet(),
    /** The conversation's pins; null until the first fetch succeeds. */
    val pins: List<PinnedEntry>? = null,
    /** A one-shot, human-readable action failure for the UI to surface. */
    val actionError: String? = null,
    /** A one-shot, transient informational note. */
    val notice: String? = null,
    /** Whether the cached window was replaced by a server page showing the retained history. */
    val showingHistory: Boolean = false,
    /** The message id to scroll to once it is present; cleared after landing. */
    val scrollTarget: String? = null,
    /** This chat's reading position. */
    val reading: ChatReadingPosition = ChatReadingPosition(),
    /** Whether the assistant is currently working on a run. */
    val isAgentThinking: Boolean = false,
    /** The tool steps of the live assistant run. */
    val agentSteps: List<AgentStep> = emptyList(),
    /** Live mid-generation assistant text, keyed by requestId. */
    val streaming: Map<String, String> = emptyMap(),
    /** Decrypted plaintext of E2EE messages this device could read, keyed by message id. */
    val decrypted: Map<String, String> = emptyMap(),
)
