/*
 * Click handler that downloads a drive file into the attachments folder, then opens it using its
 * MIME type. While the download runs, the shared working state holds the file's id, and afterwards
 * it is reset to null.
 */
package com.fenraro.app.feature.chat.agent

import android.content.Context
import androidx.compose.runtime.MutableState
import com.fenraro.app.feature.chat.media.AttachmentUrls
import com.fenraro.app.feature.chat.media.MediaClient
import com.fenraro.app.feature.chat.media.MediaEnv
import com.fenraro.app.feature.chat.media.attachmentsDir
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DownloadAndOpenFile(
    private val file: DriveFile,
    private val env: MediaEnv?,
    private val scope: CoroutineScope,
    private val working: MutableState<String?>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // This throws if env is null. If the URL does not resolve, nothing starts and working is
        // left unchanged.
        val url = AttachmentUrls.resolve(file.url, env!!.baseUrl()) ?: return
        working.value = file.id
        scope.launch {
            val result =
                runCatching { env.client.download(url, file.fileName, attachmentsDir(context)) }
            if (result.isSuccess) {
                MediaClient.open(context, result.getOrThrow(), file.mimeType)
            }
            // Reset after both success and failure, because runCatching keeps download errors from
            // escaping the coroutine.
            working.value = null
        }
    }
}
