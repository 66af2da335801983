/*
 * IOException for JMAP failures, optionally carrying an HTTP status code.
 */
package com.fenraro.app.feature.mail

import java.io.IOException

class JmapException(
    message: String,
    val status: Int? = null,
) : IOException(message) {
    /**
     * True only for status 401; a null status gives false.
     */
    val isUnauthorized: Boolean get() = status == 401
}
