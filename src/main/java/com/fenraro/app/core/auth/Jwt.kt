package com.fenraro.app.core.auth

import com.fenraro.app.core.network.nzeroJson
import java.util.Base64
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Minimal JWT claim reader used to judge a token's lifetime without a network
 * round-trip. Only the payload's `exp` is read; the signature is NOT verified.
 */
object Jwt {
    /** The token's `exp` (epoch seconds), or null if it isn't a readable JWT. */
    fun expiry(token: String): Long? {
        val parts = token.split('.')
        if (parts.size < 2) return null
        return runCatching {
            val payload = Base64.getUrlDecoder().decode(parts[1].trimEnd('='))
            nzeroJson.parseToJsonElement(payload.toString(Charsets.UTF_8))
                .jsonObject["exp"]?.jsonPrimitive?.longOrNull
        }.getOrNull()
    }

    /** True if the token is within [marginSeconds] of expiry (or already expired) as of
     *  [nowSeconds]. An undecodable token counts as expiring. */
    fun expiresWithin(token: String, marginSeconds: Long, nowSeconds: Long): Boolean {
        val exp = expiry(token) ?: return true
        return exp - nowSeconds <= marginSeconds
    }
}
