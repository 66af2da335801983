package com.fenraro.app.feature.settings

/** Supplies the current time in epoch milliseconds. */
internal object ThemeManagerClosure2 : () -> Long {
    /**
     * Wall-clock time, so it can jump if the device clock changes.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
