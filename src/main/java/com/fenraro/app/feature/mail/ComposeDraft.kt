package com.fenraro.app.feature.mail

import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * The editable contents of the compose sheet, kept free of Compose and Android types so the recipient
 * parsing, the reply/forward prefill, and the send-eligibility rules can be exercised as plain JVM code.
 */
data class ComposeDraft(
    val to: String = "",
    val cc: String = "",
    val bcc: String = "",
    val subject: String = "",
    val body: String = "",
    /** Whether the Cc/Bcc rows are shown. Reply-all reveals them when it fills Cc. */
    val showCcBcc: Boolean = false,
) {
    /** True once any field holds something other than the bare signature. Reply/forward prefill [body],
     * so that counts as content too. */
    val hasContent: Boolean
        get() = to.isNotBlank() || cc.isNotBlank() || bcc.isNotBlank() ||
            subject.isNotBlank() || body.isNotEmpty() && body != SIGNATURE

    /** The gate on the Send button: at least one parsed recipient in [to], and a non-blank subject. */
    val canSend: Boolean get() = parseRecipients(to).isNotEmpty() && subject.isNotBlank()

    /**
     * Subject prefixes are checked case-insensitively after leading spaces, so "RE: x" isn't
     * prefixed again.
     */
    companion object {
        /** Appended to every new message; kept in the body, so it's editable. */
        const val SIGNATURE = "\n\n--\nSent from Clovr"

        /**
         * Prefill for one opening: signature first, then the quoted message.
         *
         * @param myAddress the signed-in account, so it can be excluded from the recipients.
         * @param zone the zone the quoted date is shown in.
         */
        fun prefill(mode: ComposeMode, myAddress: String?, zone: ZoneId = ZoneId.systemDefault()): ComposeDraft {
            // Trimmed and lowercased once so every notMe comparison is case-insensitive. A null
            // account becomes empty, which matches no non-blank candidate.
            val me = myAddress?.trim()?.lowercase().orEmpty()
            return when (mode) {
                // The signature alone doesn't count as content, so a fresh draft can be closed
                // without prompting.
                ComposeMode.New -> ComposeDraft(body = SIGNATURE)

                is ComposeMode.Reply -> ComposeDraft(
                    to = replyTo(me, mode.email).take(1).joinToString(", "),
                    subject = prefixed("Re:", listOf("Re:"), mode.email.subject),
                    body = SIGNATURE + "\n\n---\n" + quoteBlock(mode.email, zone),
                )

                is ComposeMode.ReplyAll -> {
                    val primary = replyTo(me, mode.email)
                    // Lowercased so the Cc filter below matches regardless of case.
                    val primarySet = primary.map { it.lowercase() }.toSet()
                    // Everyone else on the message, minus me, the primary recipients and the sender.
                    val others = (mode.email.to + mode.email.cc.orEmpty())
                        .map { it.email }
                        .filter { notMe(me, it) && it.lowercase() !in primarySet && it.lowercase() != mode.email.senderEmail.lowercase() }
                        .distinctBy { it.lowercase() }
                    // Reply-all keeps every primary recipient, unlike Reply, which keeps only the
                    // first.
                    ComposeDraft(
                        to = primary.joinToString(", "),
                        cc = others.joinToString(", "),
                        subject = prefixed("Re:", listOf("Re:"), mode.email.subject),
                        body = SIGNATURE + "\n\n---\n" + quoteBlock(mode.email, zone),
                        showCcBcc = others.isNotEmpty(),
                    )
                }

                is ComposeMode.Forward -> ComposeDraft(
                    subject = prefixed("Fwd:", listOf("Fwd:", "Fw:"), mode.email.subject),
                    body = SIGNATURE + "\n\n---------- Forwarded message ----------\n" + quoteBlock(mode.email, zone),
                )
            }
        }

        /** Anything but the signed-in account. Blank counts as me, so an empty recipient is never
         * produced. */
        private fun notMe(me: String, candidate: String): Boolean =
            candidate.isNotBlank() && candidate.trim().lowercase() != me

        /**
         * Who a reply is addressed to: the sender, unless that *is* the signed-in account — which happens whenever the user
         * replies to one of their own messages, e.g. a message to self — in which case it's everyone else in
         * the message's To.
         */
        private fun replyTo(me: String, email: Email): List<String> {
            // A blank sender counts as me, so it falls through to the To list rather than
            // producing an empty recipient.
            if (notMe(me, email.senderEmail)) return listOf(email.senderEmail)
            // Can be empty when every To address is the signed-in account; the reply then opens
            // with no recipient and can't be sent until one is typed.
            return email.to.map { it.email }.filter { notMe(me, it) }.distinctBy { it.lowercase() }
        }

        /** Add [prefix] unless the subject already carries one of [accepted] — we recognise `Fw:` too, so a
         * forward of a forward doesn't become `Fwd: Fw: Fwd:`. Starting with, not containing: "Re: fwd: x" is
         * a reply that happens to mention forwarding. */
        private fun prefixed(prefix: String, accepted: List<String>, subject: String): String =
            if (accepted.any { subject.trimStart().startsWith(it, ignoreCase = true) }) subject else "$prefix $subject"

        /** The `On <date>, <sender> wrote:` header followed by the quoted body, shared by reply and forward. */
        fun quoteBlock(email: Email, zone: ZoneId = ZoneId.systemDefault()): String {
            // Without a received instant the date is empty, leaving "On , Name wrote:" rather than
            // failing. Medium date with short time, formatted in the given zone, so a test can pin
            // the zone.
            val sent = email.receivedInstant?.let { DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT).withZone(zone).format(it) }.orEmpty()
            return "On $sent, ${email.senderName} wrote:\n${email.bodyText ?: email.preview}"
        }
    }
}
