/*
 * Function object that toggles the huddle manager's microphone each time it is invoked.
 */
package com.fenraro.app.feature.huddle


internal class ToggleBarMicrophone(private val receiver: HuddleManager) : () -> Unit {
    override fun invoke() {
        receiver.toggleMicrophone()
    }
}
