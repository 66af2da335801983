package com.fenraro.app.core.auth

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlin.text.Charsets

/**
 * PKCE (RFC 7636, S256) verifier plus state for one OAuth sign-in attempt.
 *
 * [encode] and [decode] convert it to and from the `verifier:state` form.
 */
internal data class OAuthPkce(val verifier: String, val state: String) {
  /** S256 code challenge derived from [verifier]. */
  val challenge: String get() = s256(verifier)

  fun encode(): String = "$verifier:$state"

  companion object {
    private val b64: Base64.Encoder = Base64.getUrlEncoder().withoutPadding()

    /** RFC 7636 §4.1: 48 random bytes → exactly 64 chars of base64url. */
    fun generate(random: SecureRandom = SecureRandom()): OAuthPkce =
        OAuthPkce(verifier = randomToken(random, 48), state = randomToken(random, 32))

    /**
     * Base64url of the 32-byte SHA-256 digest without padding is always 43 characters.
     */
    fun s256(verifier: String): String =
        b64.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

    /** Parses the `verifier:state` form written by [encode], or null when malformed. */
    fun decode(value: String?): OAuthPkce? {
      // Verifier and state are base64url, which never contains ':', so a valid value splits into
      // exactly two parts.
      val parts = value?.split(':') ?: return null
      // Rejects null, empty halves and extra colons instead of building a partial PKCE.
      if (parts.size != 2 || parts.any { it.isEmpty() }) return null
      return OAuthPkce(verifier = parts[0], state = parts[1])
    }

    /**
     * 32 bytes give 43 characters without padding, and 48 bytes give 64.
     */
    private fun randomToken(random: SecureRandom, bytes: Int): String =
        b64.encodeToString(ByteArray(bytes).also(random::nextBytes))
  }
}

private fun googleOAuthUrlEnc(s: String) = URLEncoder.encode(s, "UTF-8")

/** Google OAuth start URL. Carries the PKCE challenge and the CSRF `state`;
 *  the redirect comes back on the `clovr://oauth-callback` custom scheme. */
internal fun googleOAuthUrl(apiBase: String, pkce: OAuthPkce): String =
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
