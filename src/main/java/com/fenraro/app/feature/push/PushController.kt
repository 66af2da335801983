package com.fenraro.app.feature.push

import android.content.Context
import android.os.Build
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.feature.intents.NzeroActions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The Android push facade: registers the user's token with the server, turns
 * incoming data messages into local notifications and exposes the
 * [NzeroActions] that notification opens are routed through.
 *
 * [intentNonce] is handed to the [NotificationPresenter] for the
 * notifications' PendingIntents.
 */
class PushController(
    context: Context,
    api: ApiClient,
    provider: PushProvider,
    val actions: NzeroActions,
    private val scope: CoroutineScope,
    private val hasSession: () -> Boolean,
    private val currentUserId: () -> String?,
    private val isForeground: () -> Boolean,
    intentNonce: () -> String,
) {
    /** The channel currently on screen, passed to [PushPayload.decide] with every message. */
    @Volatile
    var viewedChannelId: String? = null

    /**
     * The application context avoids holding on to an Activity that was passed in.
     */
    private val appContext = context.applicationContext
    val presenter = NotificationPresenter(appContext, intentNonce)

    /**
     * The trim drops the stray space when the manufacturer or model is blank.
     */
    val registrar = PushTokenRegistrar(api, provider, { "${Build.MANUFACTURER} ${Build.MODEL}".trim() })

    init {
        // Channels are created at construction, before any notification can be shown.
        presenter.ensureChannels()
    }

    /** After sign-in: register the token with the server. */
    fun refreshRegistration() {
        if (!hasSession()) return
        scope.launch { registrar.refresh(presenter.canPost()) }
    }

    /** Before sign-out: drop this device's token on the server, giving up after
     * [SIGN_OUT_TIMEOUT_MS]. */
    suspend fun onSigningOut() {
        // On timeout withTimeoutOrNull cancels the unregister call and returns null, so sign-out
        // continues after at most 5000 ms whether or not the server dropped the token.
        withTimeoutOrNull(SIGN_OUT_TIMEOUT_MS) { registrar.unregister() }
    }

    /** After sign-out: a fresh login re-registers, and no stale notification
     * outlives the session. */
    fun onSignedOut() {
        // Cleared so the next session's messages are not decided against the previous session's
        // open channel.
        viewedChannelId = null
        presenter.cancelAll()
        scope.launch { registrar.forget() }
    }

    // --- FirebaseMessagingService forwards ---

    fun onNewToken(token: String) {
        // Session state is read when the token arrives.
        scope.launch { registrar.onNewToken(token, hasSession()) }
    }

    fun onMessage(data: Map<String, String>) {
        // A null decision means the message produces no notification.
        val payload = PushPayload.decide(
            data = data,
            signedIn = hasSession(),
            signedInDid = currentUserId(),
            viewedChannelId = viewedChannelId,
            appInForeground = isForeground(),
        ) ?: return
        presenter.show(payload)
    }

    private companion object {
        const val SIGN_OUT_TIMEOUT_MS = 5_000L
    }
}
