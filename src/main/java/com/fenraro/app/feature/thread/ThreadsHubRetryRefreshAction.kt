package com.fenraro.app.feature.thread

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Same target as ThreadsHubRefreshAction, kept as a separate type for the retry path; the receiver
 * must be a ThreadsHubViewModel.
 */
internal class ThreadsHubRetryRefreshAction(receiver: Any) :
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
