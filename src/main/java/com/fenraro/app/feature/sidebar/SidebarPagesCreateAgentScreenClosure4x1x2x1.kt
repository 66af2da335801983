package com.fenraro.app.feature.sidebar

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function reference to CreateAgentViewModel.randomName, taking no arguments and returning Unit.
 */
internal class SidebarPagesCreateAgentScreenClosure4x1x2x1(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    CreateAgentViewModel::class.java,
    "randomName",
    "randomName()V",
    0,
),
    Function0<Unit> {
    override fun invoke() {
        (receiver as CreateAgentViewModel).randomName()
    }
}
