package com.fenraro.app.feature.thread

import com.fenraro.app.feature.chat.text.TaskLinkResolver
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to TaskLinkResolver.ensure with arity 1; the receiver must be a TaskLinkResolver
 * or invoke throws ClassCastException.
 */
internal class ThreadsHubEnsureLinks(receiver: Any) :
    FunctionReferenceImpl(
        1,
        receiver,
        TaskLinkResolver::class.java,
        "ensure",
        "ensure(Ljava/util/List;)V",
        0,
    ),
    kotlin.Function1<List<String>, kotlin.Unit> {
    override fun invoke(ids: List<String>) {
        (this.receiver as TaskLinkResolver).ensure(ids)
    }
}
