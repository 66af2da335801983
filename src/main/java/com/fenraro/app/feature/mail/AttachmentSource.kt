package com.fenraro.app.feature.mail

import java.io.InputStream

/** A fetched attachment: display fields plus a byte-stream factory. */
class AttachmentSource(
    val name: String,
    val type: String,
    val declaredSize: Long?,
    val open: () -> InputStream,
)
