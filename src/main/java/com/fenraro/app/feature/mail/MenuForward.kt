/*
 * Suspending action that opens full compose in forward mode for the captured email.
 */
package com.fenraro.app.feature.mail

internal class MenuForward(
    private val email: Email,
) : suspend (MailViewModel) -> Unit {
    override suspend fun invoke(model: MailViewModel) {
        model.startComposeFull(ComposeMode.Forward(email))
    }
}
