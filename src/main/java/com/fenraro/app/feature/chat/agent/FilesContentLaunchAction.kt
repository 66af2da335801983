package com.fenraro.app.feature.chat.agent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Click handler for a file row's last button: runs the tool action for this file in the given scope.
internal class FilesContentLaunchAction(
    private val scope: CoroutineScope,
    private val tools: AgentToolsModel,
    private val file: DriveFile,
) : () -> Unit {
    override operator fun invoke() {
        // The launched job is not tracked or cancelled here and does not set workingState, so no
        // spinner shows and Re-index stays enabled.
        scope.launch { tools.reindexDriveDocument(file.id, file.fileName) }
    }
}
