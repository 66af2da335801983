package com.fenraro.app.feature.mail

/**
 * Captures nothing; every invocation sends whatever draft the model currently holds.
 */
internal class MailScreenComposePageClosure1x2x1x1 : suspend (MailViewModel) -> Unit {
    override suspend fun invoke(model: MailViewModel) {
        model.send()
    }
}
