/*
 * Suspend action that opens the held email through whichever view-model invokes it.
 */
package com.fenraro.app.feature.mail

internal class OpenEmail internal constructor(
    private val email: Email
) : suspend (MailViewModel) -> Unit {
    override suspend fun invoke(model: MailViewModel) {
        model.openEmail(email)
    }
}
