package com.fenraro.app.feature.calendar

import java.net.URI

/**
 * A huddle link of this server: `{server}/huddle/{workspaceId}/{channelId}`, with `video=1`
 * (or `true`) in the query to join with the camera on.
 */
data class CalendarMeetingLink(
    val workspaceId: String,
    val channelId: String,
    val withVideo: Boolean,
) {
    companion object {
        /** The link's parts, or null when [url] is not a huddle link on [serverBaseUrl]'s host. */
        fun parse(url: String, serverBaseUrl: String): CalendarMeetingLink? {
            val link = runCatching { URI(url.trim()) }.getOrNull() ?: return null
            val server = runCatching { URI(serverBaseUrl.trim()) }.getOrNull() ?: return null
            // Same scheme, host and port as the server the app is signed in to.
            if (!link.scheme.equals(server.scheme, ignoreCase = true)) return null
            if (link.host == null || !link.host.equals(server.host, ignoreCase = true)) return null
            if (portOf(link) != portOf(server)) return null
            val parts = (link.path ?: return null).trim('/').split('/')
            if (parts.size != 3 || parts[0] != "huddle" || parts[1].isBlank() || parts[2].isBlank()) return null
            val video = link.query.orEmpty().split('&').any {
                it.equals("video=1", ignoreCase = true) || it.equals("video=true", ignoreCase = true)
            }
            return CalendarMeetingLink(parts[1], parts[2], video)
        }

        private fun portOf(uri: URI): Int = when {
            uri.port != -1 -> uri.port
            uri.scheme.equals("http", ignoreCase = true) -> 80
            else -> 443
        }
    }
}
