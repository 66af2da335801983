/*
 * Passes the text to setName on the receiver cast to CreateAgentViewModel.
 */
package com.fenraro.app.feature.sidebar

internal class SetAgentName(
    private val receiver: Any,
) : Function1<String, Unit> {
    override fun invoke(p0: String) {
        (receiver as CreateAgentViewModel).setName(p0)
    }
}
