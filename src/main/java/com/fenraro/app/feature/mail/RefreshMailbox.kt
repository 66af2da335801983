/*
 * Asks the given view-model to refresh its mailbox when invoked.
 */
package com.fenraro.app.feature.mail

/** Refreshes the current mailbox. */
internal class RefreshMailbox : suspend (MailViewModel) -> Unit {
    override suspend fun invoke(model: MailViewModel) {
        model.refresh()
    }
}
