package com.fenraro.app.feature.huddle

/**
 * Forwards each query string to the view model unchanged, so search state lives there.
 */
internal class MeetingsFeatureMeetingsScreenClosure4x2x1x1x1x1x1(private val viewModel: MeetingsViewModel) : (String) -> Unit {
  override fun invoke(query: String) {
    viewModel.setQuery(query)
  }
}
