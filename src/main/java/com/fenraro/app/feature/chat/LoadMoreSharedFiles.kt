/*
 * Suspend action that runs a no-argument load on the shared files model.
 */
package com.fenraro.app.feature.chat

import kotlinx.coroutines.CoroutineScope

internal class LoadMoreSharedFiles(private val files: SharedFilesModel) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) { files.load() }
}
