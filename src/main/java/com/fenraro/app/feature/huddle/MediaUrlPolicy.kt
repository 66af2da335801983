package com.fenraro.app.feature.huddle

import java.net.URI

/**
 * Which media server URLs a token answer may point the client at: a secure (`wss`/`https`) URL on
 * the API host itself, or on a sibling host of the same domain (`livekit.example.com` next to
 * `app.example.com`, as `ServerConfig.liveKitUrl` derives it).
 */
object MediaUrlPolicy {
    fun isAllowed(url: String, apiBaseUrl: String): Boolean {
        // Unparsable URLs are refused instead of throwing.
        val media = runCatching { URI(url) }.getOrNull() ?: return false
        val api = runCatching { URI(apiBaseUrl) }.getOrNull() ?: return false
        if (media.scheme?.lowercase() !in setOf("wss", "https")) return false
        val host = media.host?.lowercase() ?: return false
        val apiHost = api.host?.lowercase() ?: return false
        if (host == apiHost) return true
        // IP literals have no parent domain.
        if (apiHost.all { it.isDigit() || it == '.' || it == ':' }) return false
        val labels = apiHost.split('.')
        // For api.example.com the parent is example.com; a two-label host such as example.com
        // stays its own parent.
        val parent = if (labels.size >= 3) labels.drop(1).joinToString(".") else apiHost
        // The leading dot is required, so evil-example.com does not pass for example.com.
        return host.endsWith(".$parent")
    }
}
