package com.fenraro.app.feature.chat.media

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Shares one viewer image from a coroutine and resets busy to false at the end.
 */
internal class ShareViewerImage(
    private val env: MediaEnv,
    private val image: ViewerImage,
    private val context: Context,
    private val busy: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Download the image into the attachments folder and hand it to the share sheet; failures are ignored.
        runCatching {
            val client = env.client
            // The file is saved in the attachments folder under the image's name, or under "image"
            // when that name is blank.
            val file = client.download(
                image.url,
                image.fileName.ifBlank { "image" },
                attachmentsDir(context),
            )
            MediaClient.share(context, file, image.mimeType ?: "image/*")
        }
        // Runs after runCatching whether the download or share failed, so the busy flag is always
        // cleared.
        busy.value = false
    }
}
