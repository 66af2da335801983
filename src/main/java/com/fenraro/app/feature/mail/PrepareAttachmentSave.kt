/*
 * Suspending action asking the given view model to prepare saving the captured attachment.
 */
package com.fenraro.app.feature.mail

internal class PrepareAttachmentSave(
    private val att: EmailAttachment,
) : suspend (MailViewModel) -> Unit {
    override suspend fun invoke(model: MailViewModel) {
        model.prepareSave(att)
    }
}
