package com.fenraro.app.feature.mail

/**
 * Starts a full compose screen replying to all on the captured email.
 */
internal class MailScreenThreadMessageClosure1x5x2x1x1 internal constructor(
    private val email: Email
) : suspend (MailViewModel) -> Unit {
    override suspend fun invoke(model: MailViewModel) {
        model.startComposeFull(ComposeMode.ReplyAll(email))
    }
}
