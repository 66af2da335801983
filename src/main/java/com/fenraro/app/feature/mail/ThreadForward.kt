/*
 * Suspend action that starts full compose in forward mode, wrapping the held email in
 * ComposeMode.Forward.
 */
package com.fenraro.app.feature.mail

internal class ThreadForward internal constructor(
    private val email: Email
) : suspend (MailViewModel) -> Unit {
    override suspend fun invoke(model: MailViewModel) {
        model.startComposeFull(ComposeMode.Forward(email))
    }
}
