package com.fenraro.app.feature.mail

/** A downloaded attachment waiting for the user to pick where to save it. */
class PendingSave(
    val attachment: EmailAttachment,
    val bytes: ByteArray,
)
