/*
 * Passes the text to setModel; the cast throws unless the receiver is a CreateAgentViewModel.
 */
package com.fenraro.app.feature.sidebar

internal class SetAgentModel(
    private val receiver: Any,
) : Function1<String, Unit> {
    override fun invoke(p0: String) {
        (receiver as CreateAgentViewModel).setModel(p0)
    }
}
