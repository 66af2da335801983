/*
 * Runs the view-model's initialization when invoked with the model.
 */
package com.fenraro.app.feature.mail

/** Initializes the view-model. */
internal class InitializeMail : suspend (MailViewModel) -> Unit {
    override suspend fun invoke(model: MailViewModel) {
        model.initialize()
    }
}
