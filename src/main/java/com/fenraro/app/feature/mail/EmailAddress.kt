package com.fenraro.app.feature.mail

/** A named address from a header, so the UI can show a name where it has one and fall
 * back to the address where it doesn't. */
data class EmailAddress(val name: String?, val email: String) {
    /**
     * A blank name falls back to the address as well as a null one.
     */
    val displayName: String get() = name?.takeIf { it.isNotBlank() } ?: email
}
