package com.fenraro.app.feature.huddle

/** Wall-clock source used by [HuddleManager] by default. */
internal object WallClock : () -> Long {
    /**
     * Milliseconds since the Unix epoch, so the value jumps if the device clock is changed.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
