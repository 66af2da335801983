package com.fenraro.app.feature.huddle


/**
 * Bound callable reference: the receiver passed in is cast to HuddleManager on each call, so it
 * must be one.
 */
internal class HuddleHostHuddleBarClosure1x1x3x1(private val receiver: HuddleManager) : () -> Unit {
    override fun invoke() {
        receiver.toggleMicrophone()
    }
}
