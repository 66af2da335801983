/*
 * Calls create on the receiver, which must be a CreateAgentViewModel.
 */
package com.fenraro.app.feature.sidebar

internal class SubmitCreateAgent(
    private val receiver: Any,
) : Function0<Unit> {
    override fun invoke() {
        (receiver as CreateAgentViewModel).create()
    }
}
