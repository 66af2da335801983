/*
 * Binds a service and field so invoking generates that field's secret through the view model.
 */
package com.fenraro.app.feature.apps

internal class GenerateSecret(
    private val vm: AppsViewModel,
    private val service: String,
    private val field: AppSecretField
) : () -> Unit {
    override fun invoke(): Unit = vm.generateSecret(
        service,
        field.key
    )
}
