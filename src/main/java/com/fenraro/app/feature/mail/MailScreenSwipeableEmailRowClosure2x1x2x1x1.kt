package com.fenraro.app.feature.mail

/**
 * Holds one email and opens it on whichever view model it is later invoked with.
 */
internal class MailScreenSwipeableEmailRowClosure2x1x2x1x1 internal constructor(
    private val email: Email
) : suspend (MailViewModel) -> Unit {
    override suspend fun invoke(model: MailViewModel) {
        model.openEmail(email)
    }
}
