/*
 * Click callback that copies one fixed URL string to the Compose clipboard as plain text.
 */
package com.fenraro.app.feature.chat.agent

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

internal class CopyFileUrl(
    private val clipboard: ClipboardManager,
    private val url: String,
) : () -> Unit {
    override fun invoke() {
        clipboard.setText(AnnotatedString(url))
    }
}
