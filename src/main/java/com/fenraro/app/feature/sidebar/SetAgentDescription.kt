/*
 * Passes the text to setDescription; the cast throws unless the receiver is a
 * CreateAgentViewModel.
 */
package com.fenraro.app.feature.sidebar

internal class SetAgentDescription(
    private val receiver: Any,
) : Function1<String, Unit> {
    override fun invoke(p0: String) {
        (receiver as CreateAgentViewModel).setDescription(p0)
    }
}
