/*
 * Suspend action that loads shared files for type t, passing true as the second argument.
 */
package com.fenraro.app.feature.chat

import kotlinx.coroutines.CoroutineScope

internal class LoadSharedFilesOfType(private val files: SharedFilesModel, private val t: String) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) { files.load(t, true) }
}
