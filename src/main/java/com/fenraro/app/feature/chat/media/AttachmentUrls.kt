package com.fenraro.app.feature.chat.media

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Attachment URL policy. The server's `download_url` / `url` / `thumbnailUrl` fields may be
 * relative paths; they cannot be passed to OkHttp directly. Every path is resolved against the
 * instance base URL, then restricted to http(s).
 */
public object AttachmentUrls {
    /** Resolves [value] against [baseUrl] to an absolute http(s) URL, or null if it can't be. */
    public fun resolve(value: String?, baseUrl: String): String? {
        if (value.isNullOrBlank()) return null
        // An unparseable base URL yields null, so no attachment resolves.
        val base = baseUrl.toHttpUrlOrNull() ?: return null
        // A relative path such as "/files/7" joins the base host; an absolute value keeps its own
        // host.
        val resolved = base.resolve(value) ?: return null
        // Only web schemes are handed on to OkHttp and image loaders.
        if (resolved.scheme != "https" && resolved.scheme != "http") return null
        return resolved.toString()
    }

    /** Best resolvable file URL: the download endpoint, falling back to the raw URL. */
    public fun download(file: NzeroFile, baseUrl: String): String? =
        resolve(file.downloadUrl, baseUrl) ?: resolve(file.url, baseUrl)

    /** Best resolvable preview URL: the file itself, falling back to the thumbnail. */
    public fun preview(file: NzeroFile, baseUrl: String): String? =
        download(file, baseUrl) ?: resolve(file.thumbnailUrl, baseUrl)
}
