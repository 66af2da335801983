/*
 * Suspending action that opens full compose as a reply to the captured email.
 */
package com.fenraro.app.feature.mail

internal class MenuReply(
    private val email: Email,
) : suspend (MailViewModel) -> Unit {
    override suspend fun invoke(model: MailViewModel) {
        model.startComposeFull(ComposeMode.Reply(email))
    }
}
