package com.fenraro.app.feature.sidebar

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function reference forwarding the chosen string to CreateAgentViewModel.setModel on the captured
 * receiver.
 */
internal class SidebarPagesCreateAgentScreenClosure4x1x8x1(
    receiver: Any,
) : FunctionReferenceImpl(
    1,
    receiver,
    CreateAgentViewModel::class.java,
    "setModel",
    "setModel(Ljava/lang/String;)V",
    0,
),
    Function1<String, Unit> {
    override fun invoke(p0: String) {
        (receiver as CreateAgentViewModel).setModel(p0)
    }
}
