package com.fenraro.app.feature.sidebar

/** The default wall clock, in milliseconds. */
internal object WallClockMillis : () -> Long {
    /**
     * Wall-clock time, so it can jump if the device clock changes.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
