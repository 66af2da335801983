/*
 * Suspending action toggling the captured email's read state on the view model it receives.
 */
package com.fenraro.app.feature.mail

internal class SwipeToggleRead internal constructor(
    private val email: Email
) : suspend (MailViewModel) -> Unit {
    override suspend fun invoke(model: MailViewModel) {
        model.toggleRead(email)
    }
}
