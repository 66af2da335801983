package com.fenraro.app.feature.mail

/** Deletes the given email through the view-model. */
internal class MenuDelete(
    private val email: Email
) : suspend (MailViewModel) -> Unit {
    /**
     * Runs as a suspend call, so deletion can suspend the caller.
     */
    override suspend fun invoke(model: MailViewModel) {
        // The email is fixed at construction, while the model arrives with each call.
        model.delete(email)
    }
}
