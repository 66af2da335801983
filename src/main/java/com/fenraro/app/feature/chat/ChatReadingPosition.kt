package com.fenraro.app.feature.chat

import kotlinx.serialization.Serializable

/**
 * Where the user is reading in a conversation: the anchor message, whether the
 * newest message is in view, and the ids that arrived while reading above it.
 */
@Serializable
data class ChatReadingPosition(
    val messageId: String? = null,
    val isAtLatest: Boolean = true,
    val offset: Int? = null,
    val atBottom: Boolean = true,
    val unseenIds: List<String> = emptyList(),
) {
    /** The newest message is in view: nothing is unseen. */
    fun reachedLatest(): ChatReadingPosition = copy(isAtLatest = true, atBottom = true, unseenIds = emptyList())

    /** Messages arrived; counted as unseen unless the reader is at the bottom. */
    fun received(ids: List<String>): ChatReadingPosition =
        if (isAtLatest && atBottom) this else copy(unseenIds = (unseenIds + ids).distinct())
}
