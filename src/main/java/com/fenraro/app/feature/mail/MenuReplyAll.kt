/*
 * Suspend action that starts full compose in reply-all mode for the email given at construction.
 */
package com.fenraro.app.feature.mail

internal class MenuReplyAll(
    private val email: Email,
) : suspend (MailViewModel) -> Unit {
    override suspend fun invoke(model: MailViewModel) {
        model.startComposeFull(ComposeMode.ReplyAll(email))
    }
}
