/*
 * Passes the text to setProvider; the cast throws unless the receiver is a CreateAgentViewModel.
 */
package com.fenraro.app.feature.sidebar

internal class SetAgentProvider(
    private val receiver: Any,
) : Function1<String, Unit> {
    override fun invoke(p0: String) {
        (receiver as CreateAgentViewModel).setProvider(p0)
    }
}
