package com.fenraro.app.core.network

import com.fenraro.app.core.auth.AuthResponse
import com.fenraro.app.core.auth.AuthTokens
import com.fenraro.app.core.auth.Jwt
import com.fenraro.app.core.auth.RefreshRequest
import com.fenraro.app.core.auth.SessionStore
import java.io.File
import java.io.IOException
import java.net.MalformedURLException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.JsonElement
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Thin generic HTTP layer over the backend API. Adds the bearer token, decodes response
 * envelopes and error bodies, and runs the single-flight refresh-token flow on a 401.
 *
 * A 401 on an authenticated request triggers one refresh that is SHARED by all concurrent
 * 401s (a single-flight gate - only one refresh in flight; every waiter re-reads the
 * already-rotated access token rather than reusing its own stale one). A definitive failure
 * (400/401/403, or no stored refresh token) clears the session and posts [sessionExpired];
 * a network error keeps it. Only authenticated requests retry.
 *
 * @param apiBase resolves the base URL at request time.
 */
class ApiClient(
  private val apiBase: () -> String,
  private val session: SessionStore,
  private val http: OkHttpClient = defaultHttpClient(),
  private val io: CoroutineDispatcher = Dispatchers.IO,
  private val nowSeconds: () -> Long = { System.currentTimeMillis() / 1000 },
) {

  private val _sessionExpired = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

  /** Fires when the session ends (refresh definitively failed or no refresh token is stored). */
  val sessionExpired: SharedFlow<Unit> = _sessionExpired.asSharedFlow()

  private val _reachable = MutableSharedFlow<Unit>(
    extraBufferCapacity = 1,
    onBufferOverflow = BufferOverflow.DROP_OLDEST,
  )

  /** Fires after every successful authenticated API round trip - the server is reachable. */
  val reachable: SharedFlow<Unit> = _reachable.asSharedFlow()

  /** Single-flight gate: only one refresh in flight at a time. */
  private val refreshMutex = Mutex()

  /** Sends the request and decodes the envelope's payload into [T] with [deserializer]. */
  suspend fun <T> request(
    method: String,
    path: String,
    deserializer: DeserializationStrategy<T>,
    body: JsonElement? = null,
    authenticated: Boolean = true,
    headers: Map<String, String> = emptyMap(),
  ): T {
    val text = send(method, path, body, authenticated, headers)
    return try {
      decodeEnvelope(text, deserializer)
    } catch (e: Exception) {
      throw ApiException.Decoding(e)
    }
  }

  /**
   * HTTP transport: executes one request and returns the raw response body of a 2xx. On a
   * 401 from an authenticated request: runs a single-flight refresh and retries exactly
   * once with the fresh token; a definitive refresh failure clears the session and posts
   * [sessionExpired]; a network error keeps it.
   */
  suspend fun send(
    method: String,
    path: String,
    body: JsonElement? = null,
    authenticated: Boolean = true,
    headers: Map<String, String> = emptyMap(),
  ): String {
    if (!authenticated) {
      return successBody(execute(method, path, body, token = null, headers = headers))
    }
    // No access token at all → the session is gone.
    val staleToken = session.accessToken ?: throw ApiException.Unauthorized()
    val first = execute(method, path, body, token = staleToken, headers = headers)
    if (first.status != 401) {
      return successBody(first).also { _reachable.tryEmit(Unit) } // genuine response → server is reachable
    }

    // 401 → single-flight refresh (shared with any concurrent 401s), then retry ONCE.
    when (val outcome = refreshTokens(staleAccessToken = staleToken)) {
      RefreshOutcome.Refreshed -> Unit
      RefreshOutcome.SessionEnded -> throw ApiException.Unauthorized()
      is RefreshOutcome.Failed -> throw outcome.error
    }

    val freshToken = session.accessToken ?: throw ApiException.Unauthorized()
    return successBody(execute(method, path, body, token = freshToken, headers = headers))
      .also { _reachable.tryEmit(Unit) } // retried call also completed → server is reachable
  }

  /**
   * Multipart file upload with the SAME auth + single-flight 401-retry semantics as
   * [send]. Returns the raw body. The [file] is re-wrapped per attempt so a 401 retry
   * sends a fresh body.
   */
  suspend fun sendMultipart(
    path: String,
    fields: Map<String, String>,
    fileField: String,
    fileName: String,
    mimeType: String,
    file: File,
    headers: Map<String, String> = emptyMap(),
  ): String {
    fun build(): RequestBody = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
      fields.forEach { (n, v) -> addFormDataPart(n, v) }
      addFormDataPart(fileField, fileName, file.asRequestBody(mimeType.toMediaType()))
    }.build()

    val staleToken = session.accessToken ?: throw ApiException.Unauthorized()
    val first = executeMultipart(path, build(), staleToken, headers)
    if (first.status != 401) return successBody(first).also { _reachable.tryEmit(Unit) }

    when (val outcome = refreshTokens(staleAccessToken = staleToken)) {
      RefreshOutcome.Refreshed -> Unit
      RefreshOutcome.SessionEnded -> throw ApiException.Unauthorized()
      is RefreshOutcome.Failed -> throw outcome.error
    }
    val freshToken = session.accessToken ?: throw ApiException.Unauthorized()
    return successBody(executeMultipart(path, build(), freshToken, headers))
      .also { _reachable.tryEmit(Unit) }
  }

  private suspend fun executeMultipart(
    path: String,
    body: RequestBody,
    token: String,
    headers: Map<String, String>,
  ): RawResponse = withContext(io) {
    val url = (apiBase().trimEnd('/') + path).toHttpUrlOrNull()
      ?: throw ApiException.Network(MalformedURLException("Invalid server address"))
    val req = Request.Builder()
      .url(url)
      .header("Accept", "application/json")
      .header("Authorization", "Bearer $token")
      .apply { headers.forEach { (n, v) -> header(n, v) } }
      .post(body)
      .build()
    try {
      http.newCall(req).execute().use { RawResponse(it.code, it.body?.string().orEmpty()) }
    } catch (e: IOException) {
      throw ApiException.Network(e)
    }
  }

  /**
   * Runs the single-flight refresh-token exchange.
   *
   * @param staleAccessToken pass the access token that just got a 401 to skip a redundant
   *   refresh when a sibling 401 already rotated it; or null for a proactive refresh.
   * @return what happened - a definitive 400/401/403 (or a missing refresh token) clears
   *         the session and posts [sessionExpired], returning [RefreshOutcome.SessionEnded].
   *         Network errors, undecodable success bodies and other HTTP statuses surface as
   *         [RefreshOutcome.Failed] and keep the session intact.
   */
  suspend fun refreshTokens(staleAccessToken: String?): RefreshOutcome = refreshMutex.withLock {
    // If another in-flight 401 already refreshed (rotating the stored token to something
    // different from what THIS request used), reuse that rotation instead of consuming the
    // freshly rotated refresh token again. A null staleAccessToken (proactive) always refreshes.
    val current = session.accessToken
    val alreadyRotated = staleAccessToken != null &&
      current != null &&
      current != staleAccessToken
    if (alreadyRotated) return@withLock RefreshOutcome.Refreshed

    val refresh = session.refreshToken ?: return@withLock endSession()
    val body = nzeroJson.encodeToJsonElement(RefreshRequest.serializer(), RefreshRequest(refresh))
    val first = try {
      execute("POST", "/auth/refresh", body, token = null)
    } catch (e: ApiException.Network) {
      return@withLock RefreshOutcome.Failed(e)
    }

    when {
      // Success: persist the new tokens. Accept either an AuthResponse carrying `tokens`
      // or a bare AuthTokens payload.
      first.status in 200..299 -> {
        val tokens = runCatching {
          decodeEnvelope(first.body, AuthResponse.serializer()).tokens
        }.recoverCatching { decodeEnvelope(first.body, AuthTokens.serializer()) }
        tokens.fold(
          onSuccess = { decoded ->
            session.saveTokens(decoded)
            RefreshOutcome.Refreshed
          },
          onFailure = { e -> RefreshOutcome.Failed(ApiException.Decoding(e)) },
        )
      }

      // 400 (malformed) / 401 / 403 = definitive expiry → sign out.
      first.status == 400 || first.status == 401 || first.status == 403 -> endSession()

      // Anything else (5xx, etc.) is transient: keep the session, let the caller retry.
      else -> RefreshOutcome.Failed(httpError(first))
    }
  }

  /**
   * Proactive refresh: if the stored access token expires within [marginSeconds] (default
   * 1h), rotate it. No-op when there's no token or it has plenty of life left.
   *
   * @return the outcome of a refresh it actually attempted, or null if nothing was due.
   */
  suspend fun refreshIfNeeded(marginSeconds: Long = 60 * 60): RefreshOutcome? {
    val token = session.accessToken ?: return null
    if (!Jwt.expiresWithin(token, marginSeconds, nowSeconds())) return null
    return refreshTokens(staleAccessToken = token)
  }

  /** Ends the session: wipe stored tokens and signal the UI. Returns the terminal outcome. */
  private fun endSession(): RefreshOutcome {
    session.clear()
    _sessionExpired.tryEmit(Unit)
    return RefreshOutcome.SessionEnded
  }

  // ── Engine: send → (status, body), wrapping transport errors ──

  /** A raw HTTP exchange result: the status code and the body text. Lets the caller branch
   *  on status (to drive the 401 → refresh → retry) rather than catching an exception. */
  private data class RawResponse(val status: Int, val body: String)

  /**
   * Builds and sends a single request, returning [RawResponse] (status + body). Network /
   * transport failures are the only thing thrown, as [ApiException.Network]; HTTP statuses
   * are returned, never thrown - the caller maps them via [successBody]/[httpError].
   */
  private suspend fun execute(
    method: String,
    path: String,
    body: JsonElement?,
    token: String?,
    headers: Map<String, String> = emptyMap(),
  ): RawResponse = withContext(io) {
    val base = apiBase().trimEnd('/')
    val httpUrl = (base + path).toHttpUrlOrNull()
      ?: throw ApiException.Network(MalformedURLException("Invalid server address"))

    // A POST/PUT/PATCH without a body still sends an empty JSON body, so it carries a
    // Content-Type; other methods stay body-less.
    val requestBody = when {
      body != null -> body.toString().toRequestBody(JSON_MEDIA)
      method == "POST" || method == "PUT" || method == "PATCH" -> "".toRequestBody(JSON_MEDIA)
      else -> null
    }

    val request = Request.Builder()
      .url(httpUrl)
      .header("Accept", "application/json")
      .apply { if (token != null) header("Authorization", "Bearer $token") }
      .apply { headers.forEach { (name, value) -> header(name, value) } } // after the bearer, so a caller's header overrides it
      .method(method, requestBody)
      .build()

    try {
      http.newCall(request).execute().use { 
        RawResponse(it.code, it.body?.string().orEmpty()) 
      }
    } catch (e: IOException) {
      throw ApiException.Network(e)
    }
  }

  /** Returns the body for a 2xx, else throws the parsed error. */
  private fun successBody(response: RawResponse): String {
    if (response.status !in 200..299) throw httpError(response)
    return response.body
  }

  /** Parses the error body into a typed [ApiException.Http]. */
  private fun httpError(response: RawResponse): ApiException.Http {
    val (code, backendMessage, details) = parseErrorBody(response.body)
    return ApiException.Http(
      status = response.status,
      code = code,
      // Prefer the server's message, else a generic HTTP line - never the raw body.
      message = backendMessage ?: "Request failed (HTTP ${response.status})",
      details = details,
    )
  }

  companion object {
    private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

    /** Default client with 30-second connect and read timeouts. */
    fun defaultHttpClient(): OkHttpClient = OkHttpClient.Builder()
      .connectTimeout(30, TimeUnit.SECONDS)
      .readTimeout(30, TimeUnit.SECONDS)
      .build()
  }
}
