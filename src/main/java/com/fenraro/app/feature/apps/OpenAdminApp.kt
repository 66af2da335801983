/*
 * Passes its stored app to the open callback when invoked.
 */
package com.fenraro.app.feature.apps

internal class OpenAdminApp(
    private val onOpen: (HostedApp) -> Unit,
    private val app: HostedApp,
) : Function0<Unit> {
    override fun invoke() {
        onOpen(app)
    }
}
