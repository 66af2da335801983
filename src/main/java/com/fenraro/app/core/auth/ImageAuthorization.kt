package com.fenraro.app.core.auth

import okhttp3.HttpUrl

/**
 * Decides whether the Bearer token may be sent with an image request.
 *
 * The session token is only attached to requests bound to the *trusted* origin
 * (same scheme, host and port). A null trusted origin fails closed: no request is
 * authorized.
 */
object ImageAuthorization {
    fun shouldAttachToken(url: HttpUrl, trustedOrigin: HttpUrl?): Boolean =
        trustedOrigin != null &&
            url.scheme == trustedOrigin.scheme &&
            url.host == trustedOrigin.host &&
            url.port == trustedOrigin.port
}
