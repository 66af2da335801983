/*
 * Wraps the model's delivered-message merge as a plain function value that callers can hold.
 */
package com.fenraro.app.feature.chat

import com.fenraro.app.core.model.Message

internal class MergeDelivered internal constructor(private val receiver: ChatViewModel) : (Message) -> Unit {
    override fun invoke(message: Message) = receiver.mergeDelivered(message)
}
