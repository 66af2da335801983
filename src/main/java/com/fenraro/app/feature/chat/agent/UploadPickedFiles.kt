package com.fenraro.app.feature.chat.agent

import android.content.Context
import android.net.Uri
import com.fenraro.app.feature.chat.compose.AttachmentImport
import kotlinx.coroutines.CoroutineScope

/** Importe chaque fichier choisi, l'uploade, puis libère la copie importée. */
internal class UploadPickedFiles(
    private val uris: List<Uri>,
    private val tools: AgentToolsModel,
    private val context: Context,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        for (uri in uris) {
            // Un import en échec est ignoré, on passe au fichier suivant.
            val attachment = runCatching {
                // 26_214_400 is 25 × 1024 × 1024, i.e. 25 MiB. A failed import skips only that
                // file.
                AttachmentImport.import(context, uri, 26_214_400L)
            }.getOrNull() ?: continue
            // Files are uploaded one by one in list order, each finishing before the next import
            // starts.
            tools.uploadFile(attachment)
            AttachmentImport.release(attachment)
        }
    }
}
