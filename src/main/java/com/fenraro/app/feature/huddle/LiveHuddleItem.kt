/*
 * Renders one live-huddle row of a lazy list by index, together with a callback that joins that
 * huddle.
 */
package com.fenraro.app.feature.huddle

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class LiveHuddleItem(
  private val items: List<ActiveHuddleInfo>,
  private val manager: HuddleManager,
  private val wid: String,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val info = items[index]
    // Remembered per manager, workspace and item, so the row gets the same lambda across
    // recompositions.
    val onJoin = remember(manager, wid, info) {
      { join(m = manager, wid = wid, ch = info.channelId, label = info.channelLabel, dm = info.isDirect, video = info.withVideo) }
    }
    LiveHuddleRow(info = info, onJoin = onJoin)
  }
}
