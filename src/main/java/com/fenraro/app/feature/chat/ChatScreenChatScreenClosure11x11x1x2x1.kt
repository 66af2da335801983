package com.fenraro.app.feature.chat

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to ChatViewModel.onComposerTextChanged; the receiver must be a ChatViewModel or
 * the cast throws.
 */
internal class ChatScreenChatScreenClosure11x11x1x2x1(receiver: Any) :
    FunctionReferenceImpl(
        1, receiver, ChatViewModel::class.java, "onComposerTextChanged", "onComposerTextChanged(Ljava/lang/String;)V", 0
    ),
    Function1<String, Unit> {
    override fun invoke(text: String) {
        (receiver as ChatViewModel).onComposerTextChanged(text)
    }

}
