package com.fenraro.app.core.auth

import com.fenraro.app.core.config.InMemoryKeyValueStore
import com.fenraro.app.core.config.KeyValueStore
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.network.ApiException
import com.fenraro.app.core.network.RefreshOutcome
import com.fenraro.app.core.network.nzeroJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put

/**
 * Session coordinator. Holds the signed-in state in memory and persists a small amount of
 * state:
 *
 * - the tokens and cached user snapshot in [SessionStore]; the cached user is restored when
 *   the API can't be reached so the app can keep showing the signed-in UI (degraded) rather
 *   than kicking to the login screen
 * - the pending Google flow's start time and PKCE values in [flowStore], so the redirect can
 *   be completed against the flow this app started
 */
class AuthRepository(
  private val api: ApiClient,
  internal val session: SessionStore,
  scope: CoroutineScope,
  private val nowMillis: () -> Long = AuthWallClock,
  private val flowStore: KeyValueStore = InMemoryKeyValueStore(),
  internal val onSignedOut: suspend () -> Unit = {},
  private val storedSessionIsForAnotherServer: () -> Boolean = { false },
  private val onStoredSessionDiscarded: () -> Unit = {},
  private val beforeSignOut: suspend () -> Unit = {},
) {
  private data class PendingOAuth(val startedAt: Long, val pkce: OAuthPkce)

  internal val _state = MutableStateFlow<SessionState>(SessionState.Loading)
  val state: StateFlow<SessionState> = _state.asStateFlow()

  private var pendingOAuth: PendingOAuth?
    get() =
      flowStore.getString(OAUTH_FLOW_STORE_KEY)?.let { stored ->
        val startedAt = stored.substringBefore(':').toLongOrNull() ?: return@let null
        /**
         * A stored value without ':' yields an empty PKCE part, and a start time that isn't a
         * number yields null. Either way the stored flow reads as absent.
         */
        val pkce = OAuthPkce.decode(stored.substringAfter(':', missingDelimiterValue = ""))
        pkce?.let { PendingOAuth(startedAt, it) }
      }
    set(value) =
      flowStore.putString(OAUTH_FLOW_STORE_KEY, value?.let { "${it.startedAt}:${it.pkce.encode()}" })

  fun getMatrixCredentials(): MatrixCredentials? = session.matrixCredentials

  init {
    // The API reported that the session has expired server-side.
    scope.launch {
      // Each of these collectors runs for the lifetime of the given scope.
      api.sessionExpired.collect(SessionExpiredCollector(this@AuthRepository))
    }
    // The stored session was invalidated: surface the logged-out state.
    scope.launch {
      session.invalidated.collect(SignOutCollector(this@AuthRepository, this))
    }
    // When the API becomes reachable again, a session restored offline is online again. (Every
    // successful request signals this, so it must not start requests of its own.)
    scope.launch {
      api.reachable.collect(BackOnlineCollector(this@AuthRepository))
    }
  }

  suspend fun login(email: String, password: String): User {
    val body = nzeroJson.encodeToJsonElement(LoginRequest(email.trim(), password))
    val response = api.request("POST", "/auth/login", AuthResponse.serializer(), body, authenticated = false)
    session.saveTokens(response.tokens)
    session.cachedUser = response.user
    _state.value = SessionState.LoggedIn(response.user)
    return response.user
  }

  suspend fun register(email: String, password: String, displayName: String): User {
    val body =
      nzeroJson.encodeToJsonElement(
        RegisterRequest(email.trim(), password, displayName.trim()),
      )
    val response = api.request("POST", "/auth/register", AuthResponse.serializer(), body, authenticated = false)
    // Same AuthResponse shape as login.
    session.saveTokens(response.tokens)
    session.cachedUser = response.user
    _state.value = SessionState.LoggedIn(response.user)
    return response.user
  }

  /**
   * Replaces the cached user with [user] fetched elsewhere. A no-op unless currently signed
   * in as that same user.
   */
  fun updateCurrentUser(user: User) {
    val current = _state.value as? SessionState.LoggedIn ?: return
    if (current.user.id != user.id) return
    session.cachedUser = user
    // compareAndSet leaves the state alone if it changed since it was read, for example to a
    // logout that ran in between. The cached user has already been written by then.
    _state.compareAndSet(current, current.copy(user = user))
  }

  /**
   * Fetches the authoritative profile straight from the API and publishes it via
   * [updateCurrentUser].
   */
  suspend fun refreshCurrentUser(): User {
    val user = api.request("GET", "/users/me", User.serializer())
    updateCurrentUser(user)
    return user
  }

  /**
   * Restores persisted tokens on launch: refreshes them if needed, then validates the session
   * with `GET /users/me`. Only an auth rejection terminates the session; other API failures
   * restore the cached user in offline mode.
   */
  suspend fun restoreSession(): SessionState {
    // Runs before the token check, so tokens from another server are never refreshed or validated
    // here.
    val storedSessionOrigin = storedSessionIsForAnotherServer()
    if (storedSessionOrigin) {
      // The stored session belongs to another server: discard it before restoring.
      session.clear()
      // A failing sign-out hook must not stop the restore. The same holds for every other
      // runCatching around onSignedOut.
      runCatching { onSignedOut() }
      onStoredSessionDiscarded()
    }
    // Either token is enough to try a restore, since a missing access token can still be
    // refreshed.
    val hasTokens = session.accessToken != null || session.refreshToken != null
    if (!hasTokens) {
      _state.value = SessionState.LoggedOut
      return SessionState.LoggedOut
    }
    // If the refresh reports the session ended, the state goes straight to LoggedOut without
    // calling /users/me.
    if (api.refreshIfNeeded() == RefreshOutcome.SessionEnded) {
      _state.value = SessionState.LoggedOut
      return SessionState.LoggedOut
    }
    val restored =
      try {
        val user =
          api.request("GET", "/users/me", User.serializer())
        session.cachedUser = user
        SessionState.LoggedIn(user)
      } catch (e: ApiException.Unauthorized) {
        // The server rejected the refreshed token: wipe the local session.
        session.clear()
        runCatching { onSignedOut() }
        SessionState.LoggedOut
      } catch (e: ApiException) {
        // Any other failure keeps the cached identity in offline mode when there is one.
        val cached = session.cachedUser
        if (cached != null) {
          SessionState.LoggedIn(cached, offline = true)
        } else {
          SessionState.LoggedOut
        }
      }
    _state.value = restored
    return restored
  }

  /**
   * Starts a Google sign-in: generates the PKCE values, records them + the start time (5 min
   * TTL), and returns the backend Google authorize URL to open.
   */
  fun beginGoogleSignIn(apiBase: String): String {
    val pkce = OAuthPkce.generate()
    pendingOAuth = PendingOAuth(startedAt = nowMillis(), pkce = pkce)
    return googleOAuthUrl(apiBase, pkce)
  }

  /**
   * Completes the Google redirect: validates the callback against the stored state,
   * exchanges the code for a session, and persists it. Throws [OAuthCallbackException] when
   * the redirect doesn't belong to an in-flight flow.
   */
  suspend fun completeGoogleSignIn(callbackUri: String): User {
    val pending = pendingOAuth
    // The pending flow is honoured only while the elapsed time is between 0 and 300,000 ms
    // inclusive. A clock that moved backwards gives a negative difference and is treated as
    // expired. For example, started at 1,000 and now 301,000 is still accepted, while 301,001 is
    // not.
    if (pending != null && nowMillis() - pending.startedAt in 0L..OAUTH_FLOW_TTL_MILLIS) {
      val code =
        parseOAuthCallbackCode(callbackUri, pending.pkce.state).getOrElse { error ->
          // A rejected callback leaves the pending flow in place.
          throw OAuthCallbackException(
            if (error is OAuthCallbackRejected && error.problem == OAuthCallbackProblem.MISSING_CODE) {
              SIGN_IN_MISSING_CODE_MESSAGE
            } else {
              SIGN_IN_NOT_STARTED_MESSAGE
            },
          )
        }
      // The flow is cleared only after the callback validates, so a stray or malformed redirect
      // cannot consume it. It is also cleared before the exchange, so a failed exchange still
      // needs a fresh sign-in.
      pendingOAuth = null

      val body = nzeroJson.encodeToJsonElement(OAuthExchangeRequest(code, pending.pkce.verifier))
      val response = api.request("POST", "/auth/oauth/exchange", AuthResponse.serializer(), body, authenticated = false)
      session.saveTokens(response.tokens)
      session.cachedUser = response.user
      _state.value = SessionState.LoggedIn(response.user)
      return response.user
    }
    // No flow, or an expired one: clear whatever is stored.
    if (flowStore.getString(OAUTH_FLOW_STORE_KEY) != null) pendingOAuth = null
    throw OAuthCallbackException(SIGN_IN_NOT_STARTED_MESSAGE)
  }

  /**
   * Server-side revoke + local clear. Best-effort: the network call can fail and the user is
   * signed out locally either way. [beforeSignOut] runs before the local clear while tokens
   * are still held.
   */
  suspend fun logout() {
    // The hook runs only while an access token is still held. Its failure does not block logout.
    if (session.accessToken != null) runCatching { beforeSignOut() }
    // Sent with the logout request when present.
    val revokeAll = session.refreshToken
    // Without an access token there is no revoke request, but the local clear below still happens.
    if (session.accessToken != null) {
      runCatching {
        api.send(
          "POST",
          "/auth/logout",
          buildJsonObject {
            if (revokeAll != null) put("refresh_token", revokeAll)
          },
        )
      }
    }
    // The local clear runs whatever happened with the network call.
    session.clear()
    endSession()
  }

  /** Publishes the logged-out state and runs [onSignedOut], ignoring its failures. */
  internal suspend fun endSession() {
    _state.value = SessionState.LoggedOut
    runCatching { onSignedOut() }
  }

  private companion object {
    /**
     * The stored value has the form "<startedAt>:<encoded PKCE>", as written by the pendingOAuth
     * setter.
     */
    const val OAUTH_FLOW_STORE_KEY = "com.fenraro.oauthFlowStarted"

    // A pending Google flow is honoured for five minutes after it starts.
    const val OAUTH_FLOW_TTL_MILLIS = 300_000L

    const val SIGN_IN_NOT_STARTED_MESSAGE = "Sign-in wasn't started from this app. Please try again."
    const val SIGN_IN_MISSING_CODE_MESSAGE = "Sign-in was not completed."
  }
}
