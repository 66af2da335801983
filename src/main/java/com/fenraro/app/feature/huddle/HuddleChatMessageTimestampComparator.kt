package com.fenraro.app.feature.huddle

/** Orders chat messages by `timestampMillis`, oldest first. */
internal class HuddleChatMessageTimestampComparator : Comparator<HuddleChatMessage> {
  /**
   * Equal timestamps compare as 0, so stable sorts keep their input order.
   */
  override fun compare(o1: HuddleChatMessage, o2: HuddleChatMessage): Int =
    o1.timestampMillis.compareTo(o2.timestampMillis)
}
