/*
 * Binds one app to the open callback as a no-argument click handler.
 */
package com.fenraro.app.feature.apps

internal class AppOpenAction(private val onOpen: (HostedApp) -> Unit, private val app: HostedApp) : () -> Unit {
    override fun invoke() = onOpen(app)
}
