/*
 * Holds one email and has the given view-model delete it when invoked.
 */
package com.fenraro.app.feature.mail

internal class SwipeDelete internal constructor(
    private val email: Email
) : suspend (MailViewModel) -> Unit {
    override suspend fun invoke(model: MailViewModel) {
        model.delete(email)
    }
}
