/*
 * Suspend function object that has the manager fetch active huddles for its stored workspace id.
 */
package com.fenraro.app.feature.huddle

internal class FetchActiveHuddles(
  private val manager: HuddleManager,
  private val wid: String,
) : suspend (MeetingsViewModel) -> Unit {
  override suspend fun invoke(model: MeetingsViewModel) {
    manager.fetchActiveHuddles(wid)
  }
}
