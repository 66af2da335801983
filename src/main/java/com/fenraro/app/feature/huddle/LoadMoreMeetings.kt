/*
 * Suspending callback that asks the view model for more meetings.
 */
package com.fenraro.app.feature.huddle

internal class LoadMoreMeetings : suspend (MeetingsViewModel) -> Unit {
  override suspend fun invoke(model: MeetingsViewModel) {
    model.loadMore()
  }
}
