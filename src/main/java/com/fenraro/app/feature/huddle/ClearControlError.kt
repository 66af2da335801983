/*
 * Wraps HuddleManager.clearControlError as a plain () -> Unit click handler.
 */
package com.fenraro.app.feature.huddle

internal class ClearControlError(
    private val manager: HuddleManager,
) : () -> Unit {
    override fun invoke() {
        manager.clearControlError()
    }
}
