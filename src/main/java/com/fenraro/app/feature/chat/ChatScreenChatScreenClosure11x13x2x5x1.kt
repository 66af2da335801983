package com.fenraro.app.feature.chat

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to ChatViewModel.discardSend; the string argument is passed through unchanged.
 */
internal class ChatScreenChatScreenClosure11x13x2x5x1(receiver: Any) :
    FunctionReferenceImpl(
        1, receiver, ChatViewModel::class.java, "discardSend", "discardSend(Ljava/lang/String;)V", 0
    ),
    Function1<String, Unit> {
    override fun invoke(text: String) {
        (receiver as ChatViewModel).discardSend(text)
    }

}
