/*
 * Stateless suspending action that calls send on whichever view model it receives.
 */
package com.fenraro.app.feature.mail

internal class SendDraft : suspend (MailViewModel) -> Unit {
    override suspend fun invoke(model: MailViewModel) {
        model.send()
    }
}
