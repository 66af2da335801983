package com.fenraro.app.feature.sidebar

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function reference forwarding each entered string to CreateAgentViewModel.setName on the
 * captured receiver.
 */
internal class SidebarPagesCreateAgentScreenClosure4x1x1x1(
    receiver: Any,
) : FunctionReferenceImpl(
    1,
    receiver,
    CreateAgentViewModel::class.java,
    "setName",
    "setName(Ljava/lang/String;)V",
    0,
),
    Function1<String, Unit> {
    override fun invoke(p0: String) {
        (receiver as CreateAgentViewModel).setName(p0)
    }
}
