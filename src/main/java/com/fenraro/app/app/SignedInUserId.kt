package com.fenraro.app.app

/** exposes the id of the currently signed-in user. */
internal class SignedInUserId(
    private val container: AppContainer,
) : () -> String? {
    /**
     * Read at call time; null when nobody is signed in.
     */
    override fun invoke(): String? = container.signedInUserId()
}
