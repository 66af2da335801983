/*
 * Suspending action toggling the captured email's flag on the view model it receives.
 */
package com.fenraro.app.feature.mail

internal class MenuToggleFlag(
    private val email: Email,
) : suspend (MailViewModel) -> Unit {
    override suspend fun invoke(model: MailViewModel) {
        model.toggleFlag(email)
    }
}
