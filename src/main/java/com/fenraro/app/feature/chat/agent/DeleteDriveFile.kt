/*
 * Suspending action that has the tools model delete one drive file, identified by its id.
 */
package com.fenraro.app.feature.chat.agent

import kotlinx.coroutines.CoroutineScope

internal class DeleteDriveFile(
    private val tools: AgentToolsModel,
    private val file: DriveFile,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        tools.deleteFile(file.id)
    }
}
