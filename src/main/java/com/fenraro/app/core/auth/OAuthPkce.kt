package com.fenraro.app.core.auth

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
