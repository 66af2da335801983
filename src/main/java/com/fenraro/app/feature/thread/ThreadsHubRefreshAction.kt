/*
 * Runs refresh on the receiver, which must be a ThreadsHubViewModel.
 */
package com.fenraro.app.feature.thread

internal class ThreadsHubRefreshAction(private val receiver: Any) : () -> Unit {
    override fun invoke() {
        (this.receiver as com.fenraro.app.feature.thread.ThreadsHubViewModel).refresh()
    }
}
