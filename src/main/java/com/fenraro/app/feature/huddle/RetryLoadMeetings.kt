/*
 * Suspending retry callback that reloads meetings by calling the model's load.
 */
package com.fenraro.app.feature.huddle

internal class RetryLoadMeetings : suspend (MeetingsViewModel) -> Unit {
  override suspend fun invoke(model: MeetingsViewModel) {
    model.load()
  }
}
