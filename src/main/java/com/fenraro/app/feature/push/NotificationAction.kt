package com.fenraro.app.feature.push

/**
 * What a notification button should do, resolved from the launching Intent.
 *
 * Kept pure (no Android service) so the receiver stays a thin shim. A malformed
 * Intent resolves to null.
 */
internal sealed interface NotificationAction {

    /** Send [text] to [channelId]. */
    data class Reply(val channelId: String, val text: String) : NotificationAction

    /** Mark [channelId]'s notifications read. */
    data class MarkRead(val channelId: String) : NotificationAction

    /** The reply exceeds the cap. The caller must not send; it should surface a warning. */
    data class ReplyTooLong(val channelId: String) : NotificationAction

    /**
     * MAX_REPLY is 40,000 characters; the length check counts UTF-16 chars after trimming, so a
     * 40,000-char reply is accepted and 40,001 becomes ReplyTooLong.
     */
    companion object {
        /**
         * Resolve the Intent. Returns null for anything unrecognised.
         *
         * @param replyText the raw typed-reply text, from `RemoteInput` results.
         */
        fun parse(action: String?, channelId: String?, replyText: CharSequence?): NotificationAction? {
            // A missing or non-UUID channel id rejects every action before the action string is
            // looked at.
            val id = channelId?.takeIf { PushPayload.isUuid(it) } ?: return null

            return when (action) {
                NotificationActionReceiver.ACTION_REPLY -> {
                    // Whitespace-only or missing reply text resolves to null, so nothing is sent
                    // and no warning is shown.
                    val text = replyText?.toString()?.trim()?.takeIf { it.isNotEmpty() } ?: return null
                    // Reject over-length here so the caller never hands the repository a value
                    // that is too long to send.
                    if (text.length > MAX_REPLY) ReplyTooLong(id) else Reply(id, text)
                }
                // Mark read ignores any reply text carried by the Intent.
                NotificationActionReceiver.ACTION_MARK_READ -> MarkRead(id)
                else -> null
            }
        }

        /** Longest reply text accepted from a notification. */
        const val MAX_REPLY = 30_000 + 10_000
    }
}
