/*
 * Describes one image for the viewer; a null mimeType means unknown.
 */
package com.fenraro.app.feature.chat.media

data class ViewerImage(
    val id: String,
    val url: String,
    val fileName: String,
    val mimeType: String? = null,
)
