package com.fenraro.app.core.network

/** Canonical endpoints + base‑URL normalisation. */
object ApiConfig {
    /** Default api base when none is saved. */
    const val DEFAULT_API_BASE = "https://api.server.example/api/v1"

    /**
     * Normalise user input to a full `…/api/v1` base, or fail.
     * Rules: trimmed, trailing slashes stripped, bare host gets `https://`,
     * `/api/v1` appended if missing.
     */
    fun normalizeApiBase(input: String): String {
        var trimmed = input.trim().trimEnd('/')
        require(trimmed.isNotEmpty()) { "empty server" }
        if (!trimmed.startsWith("http://") && !trimmed.startsWith("https://")) {
            trimmed = "https://$trimmed"
        }
        return if (trimmed.endsWith("/api/v1")) trimmed else "$trimmed/api/v1"
    }

    /** Strip a trailing `/api/v1` to get the server origin. */
    fun baseUrl(apiBase: String): String =
        apiBase.trimEnd('/').removeSuffix("/api/v1")

    /** Host portion (no scheme, no path) of a normalised api base. */
    fun host(apiBase: String): String =
        baseUrl(apiBase).substringAfter("://").substringBefore('/')
}
