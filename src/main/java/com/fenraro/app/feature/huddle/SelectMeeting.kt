/*
 * Click callback that launches the view model's select for one captured meeting summary.
 */
package com.fenraro.app.feature.huddle

internal class SelectMeeting(
  private val vm: MeetingsViewModel,
  private val summary: HuddleSessionSummary,
) : () -> Unit {
  override fun invoke(): Unit {
    vm.launch { select(summary) }
  }
}
