/*
 * Suspend action that has the view-model passed at invoke time toggle the held email's read state.
 */
package com.fenraro.app.feature.mail

internal class MenuToggleRead(
    private val email: Email,
) : suspend (MailViewModel) -> Unit {
    override suspend fun invoke(model: MailViewModel) {
        model.toggleRead(email)
    }
}
