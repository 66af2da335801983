package com.fenraro.app.core.auth

import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.network.ApiException
import java.net.URLEncoder
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Builds authenticated app URLs for the WebView.
 *
 * The app fetches a backend-signed `(token, param)` payload from
 * `GET /apps/iframe-token?host=<targetHost>` via the authenticated
 * [ApiClient], then appends `?<param>=<token>` to the URL the WebView loads.
 *
 * If the iframe-token request fails, the original URL is returned as-is.
 */
class AppAuthUrl(
    private val api: ApiClient,
    /** When true, allow http:// URLs to receive the token. */
    private val allowCleartext: Boolean = false,
) {
    /**
     * Returns [appUrl] with `<param>=<token>` appended as a query
     * parameter, or null if [appUrl] can't be parsed or is plain http while
     * cleartext isn't allowed.
     */
    suspend fun authenticatedUrl(appUrl: String): String? {
        // Surrounding whitespace is dropped first, so a padded URL still parses; anything
        // toHttpUrlOrNull rejects yields null.
        val parsed = appUrl.trim().toHttpUrlOrNull() ?: return null
        // The token is never attached to plain http unless cleartext is allowed; the token request
        // is not made either.
        if (!parsed.isHttps && !allowCleartext) return null

        // The host is URL-encoded so it stays a single query value.
        val path = "/apps/iframe-token?host=${URLEncoder.encode(parsed.host, "UTF-8")}"
        val payload = try {
            api.request("GET", path, AppAuthTokenResponse.serializer())
        } catch (e: ApiException) {
            // Request failed — load the URL unmodified.
            return parsed.toString()
        }
        // A null, empty or whitespace-only param falls back to DEFAULT_PARAM, so the token always
        // gets a usable name.
        val param = payload.param?.takeIf { it.isNotBlank() } ?: DEFAULT_PARAM
        return parsed.newBuilder()
            // Ensure only one auth token parameter is present.
            .removeAllQueryParameters(param)
            .addQueryParameter(param, payload.token)
            .build()
            .toString()
    }

    companion object {
        const val DEFAULT_PARAM = "_ppauth"
    }
}
