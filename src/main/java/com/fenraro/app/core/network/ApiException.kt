package com.fenraro.app.core.network

import java.io.IOException

/**
 * Typed failures the API client surfaces. A single sealed hierarchy keeps the
 * UI able to branch on cause without string-matching messages.
 */
sealed class ApiException(message: String, cause: Throwable? = null) : Exception(message, cause) {

    /** Server could not be reached. */
    class Network(cause: IOException) : ApiException(cause.message ?: "Network error", cause)

    /** Server responded, but with an error the API reported. */
    class Http(
        val status: Int,
        val code: String?,
        message: String,
        val details: String? = null,
    ) : ApiException(message)

    /** The session is no longer valid. */
    class Unauthorized(message: String = "Your session has expired. Please sign in again.") :
        ApiException(message)

    /** The server returned a body we could not decode. */
    class Decoding(cause: Throwable) : ApiException("Unexpected server response", cause)
}

/** Human-friendly message for any thrown [ApiException] / [Throwable]. */
val Throwable.userMessage: String
    get() = when (this) {
        is ApiException.Network -> "Can't reach the server. Check your connection."
        is ApiException.Decoding -> "Unexpected server response."
        is ApiException -> message ?: "Something went wrong."
        else -> message ?: "Something went wrong."
    }
