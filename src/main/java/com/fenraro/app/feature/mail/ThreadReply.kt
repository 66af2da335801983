/*
 * Suspend action that starts full compose in reply mode for the held email.
 */
package com.fenraro.app.feature.mail

internal class ThreadReply internal constructor(
    private val email: Email
) : suspend (MailViewModel) -> Unit {
    override suspend fun invoke(model: MailViewModel) {
        model.startComposeFull(ComposeMode.Reply(email))
    }
}
