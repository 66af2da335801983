package com.fenraro.app.feature.mail

/**
 * Captures one attachment so the list row can hand the model a preview action later.
 */
internal class MailScreenAttachmentListClosure1x1x1x2x1x1(
    private val att: EmailAttachment,
) : suspend (MailViewModel) -> Unit {
    override suspend fun invoke(model: MailViewModel) {
        model.previewAttachment(att)
    }
}
