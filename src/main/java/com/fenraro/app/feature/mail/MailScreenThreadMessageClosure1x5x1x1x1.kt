package com.fenraro.app.feature.mail

/**
 * Starts a full compose screen replying to the captured email on invocation.
 */
internal class MailScreenThreadMessageClosure1x5x1x1x1 internal constructor(
    private val email: Email
) : suspend (MailViewModel) -> Unit {
    override suspend fun invoke(model: MailViewModel) {
        model.startComposeFull(ComposeMode.Reply(email))
    }
}
