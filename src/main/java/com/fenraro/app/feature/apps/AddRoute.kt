/*
 * Wraps the view model's route-adding call as a no-argument function value.
 */
package com.fenraro.app.feature.apps

internal class AddRoute(
    private val vm: AppsViewModel
) : () -> Unit {
    override fun invoke(): Unit = vm.addRoute()
}
