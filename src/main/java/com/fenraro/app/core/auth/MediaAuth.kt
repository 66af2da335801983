package com.fenraro.app.core.auth

import com.fenraro.app.core.network.ApiClient
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Centralized authenticated media access.
 *
 * Single source of truth: [SessionStore] (access token), paired with [ApiClient] (refresh).
 *
 *  - RELATIVE path (`/media/download/<id>`): resolved against the pinned [trustedOrigin].
 *  - ABSOLUTE URL: returned in normalized form.
 *
 * In both cases the bearer token is attached only when [ImageAuthorization.shouldAttachToken]
 * trusts the target URL against the pinned [trustedOrigin]; anything else gets no token.
 */
class MediaAuth(
    private val api: ApiClient,
    private val session: SessionStore,
    /** Pinned REST origin used to resolve relative media and to decide which URLs get the token. */
    private val trustedOrigin: () -> String,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    http: OkHttpClient = OkHttpClient(),
) {
    /**
     * `http` is the caller's client; we derive longer timeouts for large media via [newBuilder],
     * which SHARES its connection pool + dispatcher rather than duplicating them.
     */
    internal val client: OkHttpClient = http.newBuilder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        // Second gate on the actual outbound request: a credentialed request to an origin that
        // shouldAttachToken does not trust (e.g. after a redirect) has its Authorization STRIPPED.
        // It only NARROWS attachment.
        .addNetworkInterceptor { chain ->
            val req = chain.request()
            // The origin is read per request, so a change to the pinned origin applies to the next
            // outbound hop, including hops after a redirect.
            val trusted = trustedOrigin().toHttpUrlOrNull()
            // Requests that carry no Authorization pass through untouched, so this interceptor can
            // remove a token but never adds one.
            val keep = req.header(AUTHORIZATION) == null || ImageAuthorization.shouldAttachToken(req.url, trusted)
            chain.proceed(if (keep) req else req.newBuilder().removeHeader(AUTHORIZATION).build())
        }
        .build()

    /**
     * Bridges [ApiClient] refresh into media transfers: refreshes the token if it expires within
     * [marginSeconds].
     */
    suspend fun prepareTransfer(marginSeconds: Long = 3600) {
        // Best-effort: never throws.
        runCatching { api.refreshIfNeeded(marginSeconds) }
    }

    /** Token lookup for a media URL; null unless the URL is trusted against the pinned origin. */
    fun bearerToken(url: String): String? {
        val parsed = url.toHttpUrlOrNull() ?: return null
        val baseTrusted = ImageAuthorization.shouldAttachToken(parsed, trustedOrigin().toHttpUrlOrNull())
        // A null origin, e.g. one that fails to parse, is handed to shouldAttachToken as is.
        return if (baseTrusted) session.accessToken else null
    }

    /**
     * Resolve a media reference to the URL to load, WITHOUT touching auth. Relative → prefix the
     * trusted origin (and the caller authorizes via [bearerToken]); absolute → return normalized.
     * Null for a malformed ref.
     */
    fun resolve(url: String): String? {
        val parsed = url.toHttpUrlOrNull()
        return when {
            // Anything that already parses as an absolute http(s) URL is returned as OkHttp
            // normalizes it; only a leading "/" is joined to the origin.
            parsed != null -> parsed.toString()
            url.startsWith("/") -> (trustedOrigin().trimEnd('/') + url).toHttpUrlOrNull()?.toString()
            else -> null
        }
    }

    /** Bounded authed GET. Redirects are followed; the [client] interceptor strips the token when
     *  a request leaves the trusted origin. */
    suspend fun fetchBytes(url: String, maxBytes: Long = 20L * 1024 * 1024): ByteArray =
        withContext(io) {
            val resolved = resolve(url) ?: throw IOException("Invalid media URL")
            // Refresh runs before the token is read so the request carries the refreshed token; a
            // failed refresh still proceeds with the current one.
            prepareTransfer()
            fun request(token: String?) = Request.Builder().url(resolved)
                .apply { if (token != null) header(AUTHORIZATION, "Bearer $token") }
                .build()
            client.newCall(request(bearerToken(resolved))).execute().use { r ->
                if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
                val body = r.body ?: throw IOException("Empty body")
                // contentLength() is -1 when the length is unknown, so this early check only
                // rejects bodies that declare an oversize length; the buffered read below enforces
                // the cap either way.
                if (body.contentLength() > maxBytes) throw IOException("Media too large")
                // Bound the read itself — don't trust Content-Length alone.
                // Read at most maxBytes+1; more ⇒ over cap.
                val src = body.source(); src.request(maxBytes + 1)
                if (src.buffer.size > maxBytes) throw IOException("Media too large")
                return@withContext src.readByteArray()
            }
        }

    private companion object {
        const val AUTHORIZATION = "Authorization"
    }
}
