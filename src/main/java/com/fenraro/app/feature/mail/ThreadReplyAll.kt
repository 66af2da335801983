/*
 * Suspending action that opens full compose in reply-all mode for the captured email.
 */
package com.fenraro.app.feature.mail

internal class ThreadReplyAll internal constructor(
    private val email: Email
) : suspend (MailViewModel) -> Unit {
    override suspend fun invoke(model: MailViewModel) {
        model.startComposeFull(ComposeMode.ReplyAll(email))
    }
}
