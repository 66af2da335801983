package com.fenraro.app.feature.chat.media

/**
 * Supplies the bearer token for a request to a media URL.
 */
interface MediaBearer {
    /**
     * Null means the request to this URL carries no bearer token.
     */
    fun bearerToken(url: String): String?
}
