/*
 * Turns a meeting summary into a no-argument callback that joins its huddle through join, or does
 * nothing without a channel.
 */
package com.fenraro.app.feature.huddle

internal class JoinMeeting(
  private val summary: HuddleSessionSummary,
  private val label: String,
  private val manager: HuddleManager,
  private val wid: String,
) : () -> Unit {
  override fun invoke(): Unit {
    val channel = summary.channel
    if (channel != null) join(m = manager, wid = wid, ch = channel, label = label, dm = summary.isDirect, video = summary.withVideo)
  }
}
