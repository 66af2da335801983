package com.fenraro.app.feature.mail

/**
 * Captures one attachment so the list row can request a save through the model.
 */
internal class MailScreenAttachmentListClosure1x1x1x3x1x1(
    private val att: EmailAttachment,
) : suspend (MailViewModel) -> Unit {
    override suspend fun invoke(model: MailViewModel) {
        model.prepareSave(att)
    }
}
