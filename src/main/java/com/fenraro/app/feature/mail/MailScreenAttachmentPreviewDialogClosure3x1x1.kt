package com.fenraro.app.feature.mail

/**
 * Holds the model directly, so invoking needs no argument and only closes the preview.
 */
internal class MailScreenAttachmentPreviewDialogClosure3x1x1(
    private val receiver: MailViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.closePreview()
    }
}
