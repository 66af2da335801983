package com.fenraro.app.feature.chat

import com.fenraro.app.core.model.Message
import com.fenraro.app.feature.chat.media.attachments

/** Permissions for the long-press action sheet. */
data class MessageActions(
    val canReply: Boolean,
    val canForward: Boolean,
    val canPin: Boolean,
    val isPinned: Boolean,
    val canEdit: Boolean,
    val canDelete: Boolean,
) {
    companion object {
        /**
         * Encrypted, unsent (`$`-prefixed id), deleted and empty messages can't be forwarded.
         */
        fun canBeForwarded(m: Message): Boolean {
            val isDM = m.encrypted == true
            return !isDM &&
                !m.id.startsWith("\$") &&
                m.isDeleted != true &&
                (m.content.isNotBlank() || m.attachments.isNotEmpty())
        }

        fun of(m: Message, currentUserId: String?, pinned: Boolean, inThread: Boolean = false): MessageActions {
            val isMine = currentUserId != null && m.user?.id == currentUserId
            return MessageActions(
                canReply = !inThread && m.parentId == null,
                canForward = canBeForwarded(m),
                canPin = !m.id.startsWith("\$"),
                isPinned = pinned,
                canEdit = isMine && !(m.encrypted ?: false),
                canDelete = isMine,
            )
        }
    }
}
