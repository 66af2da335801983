package com.fenraro.app.feature.mail

/** Refreshes the current mailbox. */
internal class MailScreenListPageClosure4x1x3x3x1x1 : suspend (MailViewModel) -> Unit {
    /**
     * Suspends until the view-model's refresh call returns.
     */
    override suspend fun invoke(model: MailViewModel) {
        model.refresh()
    }
}
