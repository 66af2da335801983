/*
 * Text-change callback that forwards each new meetings query to the view model.
 */
package com.fenraro.app.feature.huddle

internal class SetMeetingsQuery(private val viewModel: MeetingsViewModel) : (String) -> Unit {
  override fun invoke(query: String) {
    viewModel.setQuery(query)
  }
}
