/*
 * Lets any caller expecting a (Message) -> Unit pass messages straight into the view model's
 * merge.
 */
package com.fenraro.app.feature.thread

import com.fenraro.app.core.model.Message

/** Bound reference to ThreadViewModel.merge. */
internal class MergeDeliveredMessage(private val vm: ThreadViewModel) : (Message) -> Unit {
    override fun invoke(p0: Message) = vm.merge(p0)
}
