package com.fenraro.app.feature.settings

/** Supplies the current time in epoch milliseconds. */
internal object ThemeWallClock : () -> Long {
    /**
     * Wall-clock time, so it can jump if the device clock changes.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
