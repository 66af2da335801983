/*
 * Adapts a suspend block taking MeetingsViewModel into a scope-taking task that ignores the scope
 * and passes the stored model.
 */
package com.fenraro.app.feature.huddle

import kotlinx.coroutines.CoroutineScope

internal class RunMeetingsBlock(
    private val block: suspend (MeetingsViewModel) -> Unit,
    private val model: MeetingsViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        block(model)
    }
}
