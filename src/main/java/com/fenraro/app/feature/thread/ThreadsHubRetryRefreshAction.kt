/*
 * Callback that reruns refresh on the receiver, which is cast to ThreadsHubViewModel.
 */
package com.fenraro.app.feature.thread

internal class ThreadsHubRetryRefreshAction(private val receiver: Any) : () -> Unit {
    override fun invoke() {
        (this.receiver as com.fenraro.app.feature.thread.ThreadsHubViewModel).refresh()
    }
}
