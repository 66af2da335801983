package com.fenraro.app.feature.mail

/** Switches the active mailbox on the view-model. */
internal class SelectMailbox(
    private val box: Mailbox
) : suspend (MailViewModel) -> Unit {
    /**
     * Only the mailbox id reaches the view-model, not the whole object.
     */
    override suspend fun invoke(model: MailViewModel) {
        model.selectMailbox(box.id)
    }
}
