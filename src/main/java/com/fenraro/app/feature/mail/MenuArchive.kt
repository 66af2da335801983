/*
 * Suspending action that archives the captured email on the view model passed in.
 */
package com.fenraro.app.feature.mail

internal class MenuArchive(
    private val email: Email,
) : suspend (MailViewModel) -> Unit {
    override suspend fun invoke(model: MailViewModel) {
        model.archive(email)
    }
}
