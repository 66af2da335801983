/*
 * Suspend function object that calls load() on the MeetingsViewModel it receives.
 */
package com.fenraro.app.feature.huddle

internal class LoadSearchNow : suspend (MeetingsViewModel) -> Unit {
    override suspend fun invoke(model: MeetingsViewModel) {
        model.load()
    }
}
