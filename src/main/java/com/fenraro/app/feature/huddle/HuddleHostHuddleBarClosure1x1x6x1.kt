package com.fenraro.app.feature.huddle

import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.functions.Function0

internal class HuddleHostHuddleBarClosure1x1x6x1(boundReceiver: Any) :
    FunctionReferenceImpl(0, boundReceiver, HuddleManager::class.java, "leave", "leave()V", 0),
    Function0<Unit> {
    /**
     * Calls leave() on the bound receiver; a receiver of another type throws ClassCastException
     * here.
     */
    override fun invoke() {
        (receiver as HuddleManager).leave()
    }
}
