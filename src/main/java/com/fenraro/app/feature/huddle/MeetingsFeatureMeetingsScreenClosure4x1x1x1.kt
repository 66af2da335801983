package com.fenraro.app.feature.huddle

/**
 * Suspending action that receives the view model and asks it to load its data.
 */
internal class MeetingsFeatureMeetingsScreenClosure4x1x1x1 : suspend (MeetingsViewModel) -> Unit {
  override suspend fun invoke(model: MeetingsViewModel) {
    model.load()
  }
}
