/*
 * Passes ids to the receiver's ensure call; a receiver that is not a TaskLinkResolver makes the
 * cast throw.
 */
package com.fenraro.app.feature.thread

import com.fenraro.app.feature.chat.text.TaskLinkResolver

internal class ThreadsHubEnsureLinks(private val receiver: Any) : (List<String>) -> Unit {
    override fun invoke(ids: List<String>) {
        (this.receiver as TaskLinkResolver).ensure(ids)
    }
}
