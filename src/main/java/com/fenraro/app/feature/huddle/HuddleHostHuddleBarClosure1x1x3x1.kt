package com.fenraro.app.feature.huddle

import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.functions.Function0

/**
 * Bound callable reference: the receiver passed in is cast to HuddleManager on each call, so it
 * must be one.
 */
internal class HuddleHostHuddleBarClosure1x1x3x1(boundReceiver: Any) :
    FunctionReferenceImpl(0, boundReceiver, HuddleManager::class.java, "toggleMicrophone", "toggleMicrophone()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (receiver as HuddleManager).toggleMicrophone()
    }
}
