package com.fenraro.app.feature.apps

// Clears the secret by setting it to an empty value.
internal class ClearSecret(
    private val vm: AppsViewModel,
    private val service: String,
    private val key: String
) : () -> Unit {
    /**
     * Clearing reuses the setter with an empty string instead of a separate remove call.
     */
    override fun invoke(): Unit = vm.setSecret(
        service,
        key,
        ""
    )
}
