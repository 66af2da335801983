package com.fenraro.app.core.auth

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest

private fun googleOAuthUrlEnc(s: String) = URLEncoder.encode(s, "UTF-8")

/** Google OAuth start URL. Carries the PKCE challenge and the CSRF `state`;
 *  the redirect comes back on the `clovr://oauth-callback` custom scheme. */
fun googleOAuthUrl(apiBase: String, pkce: OAuthPkce): String =
    "${apiBase.trimEnd('/')}/auth/oauth/google/" +
        "?desktop_redirect=${googleOAuthUrlEnc("clovr://oauth-callback")}" +
        "&code_challenge=${googleOAuthUrlEnc(pkce.challenge)}" +
        "&code_challenge_method=S256" +
        "&state=${googleOAuthUrlEnc(pkce.state)}"

/** Accepts only our `clovr://oauth-callback` URI; the callback is rejected
 *  unless `state` matches byte-for-byte, and only then is `code` returned. */
fun parseOAuthCallbackCode(uri: String, expectedState: String): Result<String> {
    val parsed = runCatching { URI(uri) }.getOrNull()
    if (parsed == null || !parsed.scheme.equals("clovr", true) ||
        parsed.host != "oauth-callback") {
        return Result.failure(OAuthCallbackRejected(OAuthCallbackProblem.NOT_OUR_CALLBACK))
    }
    val params = decodeOAuthQuery(parsed.rawQuery ?: "")
        ?: return Result.failure(OAuthCallbackRejected(OAuthCallbackProblem.NOT_OUR_CALLBACK))
    val state = params["state"]
    if (state.isNullOrEmpty() || expectedState.isEmpty() ||
        !MessageDigest.isEqual(state.toByteArray(), expectedState.toByteArray())
    ) {
        return Result.failure(OAuthCallbackRejected(OAuthCallbackProblem.STATE_MISMATCH))
    }
    val code = params["code"]
    return if (code.isNullOrBlank()) {
        Result.failure(OAuthCallbackRejected(OAuthCallbackProblem.MISSING_CODE))
    } else {
        Result.success(code)
    }
}

fun decodeOAuthQuery(rawQuery: String): Map<String, String>? = runCatching {
    rawQuery.split('&')
        .mapNotNull { pair ->
            val eq = pair.indexOf('=')
            if (eq <= 0) null
            else URLDecoder.decode(pair.substring(0, eq), "UTF-8") to
                URLDecoder.decode(pair.substring(eq + 1), "UTF-8")
        }
        .toMap()
}.getOrNull()
