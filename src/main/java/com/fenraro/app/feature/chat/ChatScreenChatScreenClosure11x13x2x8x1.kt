package com.fenraro.app.feature.chat

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to ChatViewModel.jumpToLatestAsync, taking no arguments.
 */
internal class ChatScreenChatScreenClosure11x13x2x8x1(receiver: Any) :
    FunctionReferenceImpl(
        0, receiver, ChatViewModel::class.java, "jumpToLatestAsync", "jumpToLatestAsync()V", 0
    ),
    Function0<Unit> {
    override fun invoke() {
        (receiver as ChatViewModel).jumpToLatestAsync()
    }

}
