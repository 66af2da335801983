/*
 * Suspending callback that runs the view model's initial load.
 */
package com.fenraro.app.feature.huddle

internal class LoadMeetings : suspend (MeetingsViewModel) -> Unit {
  override suspend fun invoke(model: MeetingsViewModel) {
    model.load()
  }
}
