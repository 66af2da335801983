package com.fenraro.app.feature.chat.media

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Detects a message that is a single bare image URL, either a link to an image file or to
 * giphy media, so it can be shown as the image itself.
 */
internal object InlineImageLink {
    private val extensions = setOf("png", "jpg", "jpeg", "webp", "gif")

    fun url(text: String): String? {
        val trimmed = text.trim()
        // Any inner whitespace means the text is more than one bare URL, so it is not shown as an
        // image.
        if (trimmed.isEmpty() || trimmed.any(Char::isWhitespace)) return null
        val url = trimmed.toHttpUrlOrNull() ?: return null
        // Only the last path segment's suffix counts, so "/a.png/b" has no extension; a segment
        // without a dot gives "".
        val extension = url.encodedPath.substringAfterLast('/').substringAfterLast('.', "").lowercase()
        return if (extension in extensions || isGiphyMedia(url)) trimmed else null
    }

    /**
     * The path must be longer than "/" so a bare giphy host is not treated as media.
     */
    fun isGiphyMedia(url: HttpUrl): Boolean {
        val host = url.host.lowercase()
        return (host == "i.giphy.com" || (host.startsWith("media") && host.endsWith(".giphy.com"))) &&
            url.encodedPath.length > 1
    }
}
