/*
 * Turns a typed string into a view model update of one service's field secret.
 */
package com.fenraro.app.feature.apps

internal class SetSecretValue(
    private val vm: AppsViewModel,
    private val service: String,
    private val field: AppSecretField
) : (String) -> Unit {
    override fun invoke(
        value: String
    ): Unit = vm.setSecret(
        service,
        field.key,
        value
    )
}
