package com.fenraro.app.feature.mail

/**
 * The source list is captured once; later changes to the caller's list still reach the import only
 * if it is mutable.
 */
internal class MailScreenComposePagePickerClosure1x1x1(
    private val sources: List<AttachmentSource>,
) : suspend (MailViewModel) -> Unit {
    override suspend fun invoke(model: MailViewModel) {
        model.importAttachments(sources)
    }
}
