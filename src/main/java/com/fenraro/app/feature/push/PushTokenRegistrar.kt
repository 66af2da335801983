package com.fenraro.app.feature.push

import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.network.ApiException
import com.fenraro.app.core.network.nzeroJson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.HttpUrl

/**
 * Coordinates push token acquisition + server registration.
 *
 * Callers decide WHEN to call: notification-permission grant → [refresh]; a
 * token rotation callback → [onNewToken]. Registration skips a token that is
 * already registered. [unregister] deletes the token on the server (best
 * effort) and locally; [forget] only deletes it locally. A retried [register]
 * carries a generation captured at entry; [unregister] and [forget] bump the
 * generation, so a stale in-flight retry stops before its next attempt and
 * never marks the token registered again.
 */
class PushTokenRegistrar(
    private val api: ApiClient,
    private val provider: PushProvider,
    private val deviceName: () -> String,
    /** Backoff sleeper, injectable. */
    private val sleep: suspend (Long) -> Unit = { kotlinx.coroutines.delay(it) },
    private val maxRetries: Int = 3,
) {
    private val _state = MutableStateFlow(PushRegistrationState(provider.isAvailable))
    val state: StateFlow<PushRegistrationState> = _state.asStateFlow()

    private val mutex = Mutex()

    // Deliberately NOT mutex-guarded: unregister() and forget() bump this
    // without waiting for an in-flight register() to release the mutex.
    @Volatile
    private var generation = 0L

    /** Acquire a token and register it. No-op-with-status when push is unavailable. */
    suspend fun refresh(permissionGranted: Boolean) {
        if (!provider.isAvailable) {
            setStatus("Push unavailable in this build (no Firebase config)")
            return
        }
        if (!permissionGranted) {
            setStatus("Notification permission not granted")
            return
        }
        val token = provider.fetchToken() ?: run {
            setStatus("Could not get a push token")
            return
        }
        register(token)
    }

    /** React to a silent token rotation; only register while signed in. */
    suspend fun onNewToken(token: String, signedIn: Boolean) {
        // State is reset before the signed-in check, so a signed-out rotation still records the
        // new token but marks it unregistered.
        _state.update { it.copy(token = token, registered = false) }
        if (signedIn) {
            register(token)
        }
    }

    suspend fun register(token: String) {
        mutex.withLock {
            // The generation is captured under the mutex, so each register() call compares against
            // the value current when it acquired the lock, not when it was first invoked.
            val startedAt = generation
            val current = _state.value
            // A token that is already registered is skipped, so repeated refresh() or onNewToken()
            // calls with the same token send nothing.
            if (current.token == token && current.registered) {
                return
            }
            // The token is recorded as unregistered before the first attempt, so state never shows
            // registered while a request is pending or after every attempt fails.
            _state.update { it.copy(token = token, registered = false) }
            val body = nzeroJson.encodeToJsonElement(
                PushTokenRequest.serializer(),
                PushTokenRequest(token, provider.platform, deviceName()),
            )
            var attempt = 1
            // With maxRetries at zero or below, no request is sent and no status changes.
            while (attempt <= maxRetries) {
                if (startedAt != generation) {
                    // The token was forgotten since this call started; stop retrying.
                    return
                }
                try {
                    api.send("POST", "/notifications/push-token", body)
                    // A success that raced a forget must not mark the token registered.
                    if (startedAt == generation) {
                        _state.update { it.copy(registered = true, status = "Token registered with server") }
                    }
                    return
                } catch (e: ApiException.Unauthorized) {
                    // Unauthorized is not retried.
                    setStatus("Server registration failed (attempt $attempt/$maxRetries)")
                    return
                } catch (e: ApiException) {
                    setStatus("Server registration failed (attempt $attempt/$maxRetries)")
                }
                if (attempt == maxRetries) {
                    break
                }
                // Backoff doubles per attempt: 2000 ms after attempt 1, 4000 ms after attempt 2.
                // No sleep follows the last attempt, because the loop breaks first.
                sleep(1000L shl attempt)
                attempt++
            }
        }
    }

    /** Best-effort server deregister + local token delete. */
    suspend fun unregister() {
        // Invalidate in-flight retries before anything else.
        generation++
        val token = _state.value.token ?: runCatching { provider.fetchToken() }.getOrNull()
        token?.let {
            // Deregistration failures are swallowed, so the local delete below always runs.
            runCatching { api.send("DELETE", "/notifications/push-token/${encodePathSegment(it)}") }
        }
        forgetLocally()
    }

    /** Local token delete only, invalidating in-flight retries. */
    suspend fun forget() {
        generation++
        forgetLocally()
    }

    private suspend fun forgetLocally() {
        // A provider failure is ignored, and local state is still cleared.
        runCatching { provider.deleteToken() }
        _state.update { it.copy(token = null, registered = false, status = "Unregistered") }
    }

    private fun setStatus(status: String) {
        _state.update { it.copy(status = status) }
    }

    companion object {
        /**
         * Percent-encode a value as a single URI path segment, using
         * HttpUrl.Builder's addPathSegment.
         */
        fun encodePathSegment(value: String): String = HttpUrl.Builder()
            .scheme("https")
            .host("x")
            .addPathSegment(value)
            .build()
            .encodedPath
            .removePrefix("/")
    }
}
