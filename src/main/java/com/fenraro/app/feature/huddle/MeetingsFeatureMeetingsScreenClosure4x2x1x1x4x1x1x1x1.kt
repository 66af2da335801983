package com.fenraro.app.feature.huddle

/**
 * Suspending action that asks the passed view model to load its data again.
 */
internal class MeetingsFeatureMeetingsScreenClosure4x2x1x1x4x1x1x1x1 : suspend (MeetingsViewModel) -> Unit {
  override suspend fun invoke(model: MeetingsViewModel) {
    model.load()
  }
}
