/*
 * Function object that passes a list of link strings straight to the resolver's ensure call.
 */
package com.fenraro.app.feature.chat

import com.fenraro.app.feature.chat.text.TaskLinkResolver

internal class EnsureTaskLinks(private val receiver: TaskLinkResolver) : (List<String>) -> Unit {
    override fun invoke(links: List<String>) {
        receiver.ensure(links)
    }
}
