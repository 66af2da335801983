package com.fenraro.app.feature.mail

/** A JMAP mailbox (folder) with its counts, from `Mailbox/get`. */
data class Mailbox(
    val id: String,
    val name: String,
    val role: String?,
    val totalEmails: Int,
    val unreadEmails: Int,
    val sortOrder: Int,
) {
    /** Role folders first, in the usual order; folders without a role after them. */
    val sortPriority: Int
        get() = when (role) {
            "inbox" -> 0
            "drafts" -> 1
            "sent" -> 2
            "archive" -> 3
            "junk" -> 4
            "trash" -> 5
            else -> 6
        }
}
