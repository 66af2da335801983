/*
 * A callback that asks the view model to open secrets for this app's id.
 */
package com.fenraro.app.feature.apps

internal class OpenAppSecrets(
    private val vm: AppsViewModel,
    private val app: HostedApp,
) : () -> Unit {
    override fun invoke() {
        vm.openSecrets(app.id)
    }
}
