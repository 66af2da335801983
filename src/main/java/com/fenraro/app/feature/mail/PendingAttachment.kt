package com.fenraro.app.feature.mail

/** A file attached to the draft, held in memory until the send uploads it. */
class PendingAttachment(
    val id: String,
    val name: String,
    val type: String,
    val data: ByteArray,
)
