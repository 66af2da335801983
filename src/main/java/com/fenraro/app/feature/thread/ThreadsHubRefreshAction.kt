package com.fenraro.app.feature.thread

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to ThreadsHubViewModel.refresh with arity 0; the receiver is cast to the view
 * model on every call.
 */
internal class ThreadsHubRefreshAction(receiver: Any) :
    FunctionReferenceImpl(
        0,
        receiver,
        com.fenraro.app.feature.thread.ThreadsHubViewModel::class.java,
        "refresh",
        "refresh()V",
        0,
    ),
    kotlin.Function0<kotlin.Unit> {
    override fun invoke() {
        (this.receiver as com.fenraro.app.feature.thread.ThreadsHubViewModel).refresh()
    }
}
