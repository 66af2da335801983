/*
 * Suspending action that hands its captured attachment sources to whichever view model it
 * receives.
 */
package com.fenraro.app.feature.mail

internal class ImportPickedAttachments(
    private val sources: List<AttachmentSource>,
) : suspend (MailViewModel) -> Unit {
    override suspend fun invoke(model: MailViewModel) {
        model.importAttachments(sources)
    }
}
