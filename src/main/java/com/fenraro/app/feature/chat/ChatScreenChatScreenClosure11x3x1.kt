package com.fenraro.app.feature.chat

import com.fenraro.app.feature.chat.text.TaskLinkResolver
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to TaskLinkResolver.ensure, taking the list of links.
 */
internal class ChatScreenChatScreenClosure11x3x1(receiver: Any) :
    FunctionReferenceImpl(
        1, receiver, TaskLinkResolver::class.java, "ensure", "ensure(Ljava/util/List;)V", 0
    ),
    Function1<List<String>, Unit> {
    override fun invoke(links: List<String>) {
        (receiver as TaskLinkResolver).ensure(links)
    }

}
