package com.fenraro.app.feature.chat

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to ChatViewModel.onReadingChanged, with arity 2 matching the (Boolean, String)
 * signature.
 */
internal class ChatScreenChatScreenClosure11x13x2x6x1(receiver: Any) :
    FunctionReferenceImpl(
        2, receiver, ChatViewModel::class.java, "onReadingChanged", "onReadingChanged(ZLjava/lang/String;)V", 0
    ),
    Function2<Boolean, String, Unit> {
    override fun invoke(reading: Boolean, id: String) {
        (receiver as ChatViewModel).onReadingChanged(reading, id)
    }

}
