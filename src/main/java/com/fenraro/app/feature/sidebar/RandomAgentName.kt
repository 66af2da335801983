/*
 * Forwards the call to randomName on a receiver cast to CreateAgentViewModel.
 */
package com.fenraro.app.feature.sidebar

internal class RandomAgentName(
    private val receiver: Any,
) : Function0<Unit> {
    override fun invoke() {
        (receiver as CreateAgentViewModel).randomName()
    }
}
