/*
 * Supplies wall-clock time as epoch milliseconds through a plain function type.
 */
package com.fenraro.app.feature.chat

/** The system clock. */
internal object ChatWallClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
