/*
 * Callback bound to one view model; invoking it closes the attachment preview.
 */
package com.fenraro.app.feature.mail

internal class CloseAttachmentPreview(
    private val receiver: MailViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.closePreview()
    }
}
