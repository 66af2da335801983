package com.fenraro.app.feature.mail

/**
 * What the compose sheet is opening for.
 */
sealed interface ComposeMode {
    /**
     * An object, so the when in title and prefill matches it by equality rather than by type.
     */
    data object New : ComposeMode {
        override val email: Email? = null
    }
    data class Reply(override val email: Email) : ComposeMode
    data class ReplyAll(override val email: Email) : ComposeMode
    data class Forward(override val email: Email) : ComposeMode

    /** The message being replied to, or forwarded. Null only for [New]. */
    val email: Email?

    val title: String get() = when (this) {
        // Exhaustive over the sealed cases, so a new mode won't compile until it gets a title.
        New -> "New Message"
        is Reply -> "Reply"
        is ReplyAll -> "Reply All"
        is Forward -> "Forward"
    }
}
