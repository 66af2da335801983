/*
 * Suspending action previewing the captured attachment through the view model it receives.
 */
package com.fenraro.app.feature.mail

internal class PreviewAttachment(
    private val att: EmailAttachment,
) : suspend (MailViewModel) -> Unit {
    override suspend fun invoke(model: MailViewModel) {
        model.previewAttachment(att)
    }
}
