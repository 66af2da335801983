package com.fenraro.app.feature.chat

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to ChatViewModel.loadMore, taking no arguments.
 */
internal class ChatScreenChatScreenClosure11x13x2x2x1(receiver: Any) :
    FunctionReferenceImpl(
        0, receiver, ChatViewModel::class.java, "loadMore", "loadMore()V", 0
    ),
    Function0<Unit> {
    override fun invoke() {
        (receiver as ChatViewModel).loadMore()
    }

}
