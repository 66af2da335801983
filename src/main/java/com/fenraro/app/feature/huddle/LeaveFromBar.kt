/*
 * Function object that makes the huddle manager leave when invoked.
 */
package com.fenraro.app.feature.huddle


internal class LeaveFromBar(private val receiver: HuddleManager) : () -> Unit {
    override fun invoke() {
        receiver.leave()
    }
}
