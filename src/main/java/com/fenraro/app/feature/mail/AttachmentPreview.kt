package com.fenraro.app.feature.mail

import android.graphics.Bitmap

/** A decoded image preview of one attachment. */
class AttachmentPreview(
    val attachment: EmailAttachment,
    val image: Bitmap,
)
