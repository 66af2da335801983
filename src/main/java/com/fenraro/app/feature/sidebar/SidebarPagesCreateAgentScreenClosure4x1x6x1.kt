package com.fenraro.app.feature.sidebar

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function reference forwarding the chosen string to CreateAgentViewModel.setProvider on the
 * captured receiver.
 */
internal class SidebarPagesCreateAgentScreenClosure4x1x6x1(
    receiver: Any,
) : FunctionReferenceImpl(
    1,
    receiver,
    CreateAgentViewModel::class.java,
    "setProvider",
    "setProvider(Ljava/lang/String;)V",
    0,
),
    Function1<String, Unit> {
    override fun invoke(p0: String) {
        (receiver as CreateAgentViewModel).setProvider(p0)
    }
}
