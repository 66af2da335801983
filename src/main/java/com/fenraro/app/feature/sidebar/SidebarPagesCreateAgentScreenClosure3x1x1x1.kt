package com.fenraro.app.feature.sidebar

import kotlin.jvm.internal.AdaptedFunctionReference

/**
 * Function reference to CreateAgentViewModel.create; the returned Job is discarded so the
 * reference fits Function0<Unit>.
 */
internal class SidebarPagesCreateAgentScreenClosure3x1x1x1(
    receiver: Any,
) : AdaptedFunctionReference(
    0,
    receiver,
    CreateAgentViewModel::class.java,
    "create",
    "create()Lkotlinx/coroutines/Job;",
    8,
),
    Function0<Unit> {
    override fun invoke() {
        (receiver as CreateAgentViewModel).create()
    }
}
