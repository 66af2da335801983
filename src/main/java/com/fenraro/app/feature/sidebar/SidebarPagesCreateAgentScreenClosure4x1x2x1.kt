package com.fenraro.app.feature.sidebar

/**
 * Function reference to CreateAgentViewModel.randomName, taking no arguments and returning Unit.
 */
internal class SidebarPagesCreateAgentScreenClosure4x1x2x1(
    private val receiver: Any,
) : Function0<Unit> {
    override fun invoke() {
        (receiver as CreateAgentViewModel).randomName()
    }
}
