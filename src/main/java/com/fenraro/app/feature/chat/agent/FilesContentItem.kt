/*
 * Renders the row for the DriveFile at a given index of a lazy files list: a name and metadata
 * column, then a spinner and action buttons. The shared workingState holds the id of the file
 * being worked on, or null. It shows the spinner on the matching row and disables Download on
 * every row while any id is set. Click handlers are cached with remember and rebuilt only when
 * their keys change. Their work is launched on the given scope.
 */
package com.fenraro.app.feature.chat.agent

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.fenraro.app.feature.chat.media.MediaEnv
import com.fenraro.app.feature.chat.media.formatBytes
import com.fenraro.app.feature.chat.relativeTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// One row of the files list: name and metadata, a progress spinner while this file is busy,
// and the download, copy-link and tool-action buttons.
class FilesContentItem(
    private val items: List<DriveFile>,
    private val env: MediaEnv?,
    private val scope: CoroutineScope,
    private val context: Context,
    private val tools: AgentToolsModel,
    private val workingState: MutableState<String?>,
    private val clipboard: ClipboardManager,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must lie within items, or this lookup throws.
        val file = items[index]
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Column(
                modifier = Modifier.weight(1f)
            ) {
                Text(
                    text = file.fileName,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // A null size or uploader is simply dropped, so a file with no size shows only "by
                // name" and the time, joined by a middle dot.
                val meta = listOfNotNull(
                    file.fileSize?.let { formatBytes(it) },
                    file.uploadedByName?.let { "by $it" },
                    relativeTime(file.uploadedAt)
                ).joinToString(" \u00b7 ")
                Text(
                    text = meta,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Only the row whose id matches shows the spinner, even though every row reads the
            // same state.
            if (workingState.value == file.id) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp
                )
            }
            TextButton(
                onClick = remember(file, env, scope, context) {
                    DownloadAndOpenFile(file, env, scope, workingState, context)
                },
                enabled = workingState.value == null && file.url != null && env != null
            ) { Text("Download") }
            // The local copy lets the compiler treat the URL as non-null inside the branch.
            val url = file.url
            if (url != null) {
                TextButton(
                    onClick = remember(clipboard, url) { CopyFileUrl(clipboard, url) }
                ) { Text("Copy") }
            }
            // This button does not check workingState, so it stays clickable during a download.
            TextButton(
                onClick = remember(scope, tools, file) { FilesContentLaunchAction(scope, tools, file) }
            ) { Text("Re-index") }
            TextButton(
                onClick = remember(scope, tools, file) { { scope.launch { DeleteDriveFile(tools, file)(this) } } },
                content = AgentSheetsComposables.deleteFileLabel,
            )
        }
        HorizontalDivider()
    }
}
