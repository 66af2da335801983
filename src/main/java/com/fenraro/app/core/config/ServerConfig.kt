package com.fenraro.app.core.config

import com.fenraro.app.core.network.ApiConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Selectable server origin and the URLs derived from it.
 *
 * The user may supply a free-form domain. All URLs are derived from it:
 *  - base / REST  : `https://<domain>` + `/api/v1`
 *  - LiveKit      : the predefined server's LiveKit host, otherwise a
 *    `wss://livekit.` URL derived from the domain.
 *
 * The chosen domain persists in [KeyValueStore].
 *
 *  - [setDomain] accepts `https://` or bare-host domains; cleartext `http://`
 *    requires an explicit [allowCleartext] opt-in.
 *  - Persisted values are re-validated on construction; an invalid stored
 *    domain is ignored in favour of the default.
 */
class ServerConfig(
    private val store: KeyValueStore,
    defaultDomain: String = ApiConfig.host("https://moon.service.example/api/v1"),
    /** Allow cleartext `http://` domains. */
    private val allowCleartext: Boolean = false,
) {

    data class Server(val id: String, val label: String, val domain: String, val liveKitDomain: String)

    /**
     * True when the persisted domain was rejected and the notice has not yet
     * been acknowledged via [acknowledgeRejectedDomain].
     */
    var storedDomainRejected = false
        private set

    private val storedDomain: String? = store.getString(KEY)

    private val _currentDomain: MutableStateFlow<String> = MutableStateFlow(
        storedDomain
            ?.let { normalizeDomain(it, allowCleartext) }
            ?: defaultDomain,
    )

    // A persisted value that fails validation is not used; the default takes its place.
    init {
        storedDomainRejected = storedDomain != null && normalizeDomain(storedDomain, allowCleartext) == null
    }

    /** The currently selected domain as an observable flow. */
    val currentDomain: StateFlow<String> = _currentDomain.asStateFlow()

    val domain: String get() = _currentDomain.value

    /** The predefined server entry matching the current domain, or null when it is a custom domain. */
    val selectedServer: Server?
        get() = PREDEFINED_SERVERS.find { it.domain == domain }

    /** True when the current domain is not one of the predefined servers. */
    val isCustomDomain: Boolean
        get() = selectedServer == null

    val baseUrl: String get() = if (domain.startsWith("http://")) domain else "https://$domain"
    val apiBaseUrl: String get() = "$baseUrl/api/v1"
    val webSocketUrl: String get() = baseUrl.replaceFirst("http", "ws", ignoreCase = false) + "/socket"

    /**
     * LiveKit URL for the current domain.
     *
     * A predefined server resolves the LiveKit host directly from its
     * [Server.liveKitDomain]; custom domains fall back to a `wss://livekit.`
     * URL derived from the domain.
     */
    val liveKitUrl: String
        get() {
            selectedServer?.let { return "wss://" + it.liveKitDomain }
            val withoutScheme = domain.removePrefix("http://")
            val parts = withoutScheme.split('.')
            return if (parts.size >= 2) "wss://livekit." + parts.drop(1).joinToString(".") else "wss://" + withoutScheme
        }

    /**
     * Persists [input] after normalising it with [normalizeDomain]. Returns
     * true on a valid domain; otherwise the current domain stays unchanged.
     */
    fun setDomain(input: String): Boolean {
        val normalized = normalizeDomain(input, allowCleartext) ?: return false
        _currentDomain.value = normalized
        store.putString(KEY, normalized)
        return true
    }

    /** Convenience: persist the selected predefined server's domain. */
    fun selectServer(server: Server) {
        setDomain(server.domain)
    }

    /**
     * Clears the one-shot storedDomainRejected flag and deletes the rejected
     * persisted value, unless it has been replaced in the meantime.
     */
    fun acknowledgeRejectedDomain() {
        if (storedDomainRejected) {
            storedDomainRejected = false
            if (store.getString(KEY) == storedDomain) store.putString(KEY, null)
        }
    }

    companion object {
        const val KEY = "com.fenraro.selectedDomain"

        /** The curated selectable backends. */
        val PREDEFINED_SERVERS: List<Server> = listOf(
            Server("production", "Production", "app.service.example", "livekit.service.example"),
            Server("moon", "Moon", "moon.service.example", "livekit.moon.service.example"),
            Server("partner", "Partner", "partner.service.example", "livekit.partner.service.example"),
            Server("staging", "Staging", "app.staging.example", "livekit.staging.example"),
        )

        /**
         * Canonical lower-cased host (a trailing `/api/v1` is stripped), or
         * null when [input] is not a valid domain.
         *
         * Transport policy:
         *  - explicit `https://` → accepted, stored without scheme;
         *  - explicit `http://`  → accepted only if [allowCleartext], stored
         *    with the `http://` prefix;
         *  - bare host → stored without scheme (HTTPS);
         *  - any other scheme → rejected.
         *
         * Whitespace, `/`, `?`, `#` and `@` in the host part are rejected.
         */
        fun normalizeDomain(input: String, allowCleartext: Boolean = false): String? {
            var raw = input.trim().trimEnd('/')
            if (raw.endsWith("/api/v1", ignoreCase = true)) raw = raw.dropLast(7).trimEnd('/')
            val (scheme, hostPart) = SCHEME.find(raw)?.let { match ->
                val s = match.groupValues[1].lowercase()
                when (s) {
                    "https" -> "https" to raw.substring(match.range.last + 1)
                    "http" -> {
                        if (!allowCleartext) return null
                        "http" to raw.substring(match.range.last + 1)
                    }
                    else -> return null
                }
            } ?: ("https" to raw)
            if (hostPart.isEmpty()) return null
            // Reject userinfo / query / fragment / whitespace anywhere.
            if (hostPart.any { it.isWhitespace() || it == '/' || it == '?' || it == '#' || it == '@' }) return null
            val parts = hostPart.split(':')
            if (parts.size > 2) return null
            val host = parts[0]
            // Hostname may only hold letters, digits, '.' and '-', and must not start or end with '.'.
            val hostOk = host.isNotEmpty() &&
                host.all { it.isLetterOrDigit() || it == '.' || it == '-' } &&
                !host.startsWith('.') && !host.endsWith('.')
            if (!hostOk) return null
            if (parts.size == 2) {
                val port = parts[1]
                if (port.isEmpty() || port.length > 5 || port.any { it !in '0'..'9' }) return null
                val p = port.toInt()
                if (p !in 1..65535) return null
            }
            val canonicalHost = hostPart.lowercase()
            // Cleartext is opt-in and stored explicitly; HTTPS is the default.
            return if (scheme == "http") "http://$canonicalHost" else canonicalHost
        }

        private val SCHEME = Regex("^([A-Za-z][A-Za-z0-9+.-]*)://")
    }
}
