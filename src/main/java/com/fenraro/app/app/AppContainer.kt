package com.fenraro.app.app

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.fenraro.app.core.auth.AppAuthUrl
import com.fenraro.app.core.auth.AuthRepository
import com.fenraro.app.core.auth.AuthorizedImageLoader
import com.fenraro.app.core.auth.EncryptedSessionStore
import com.fenraro.app.core.auth.MediaAuth
import com.fenraro.app.core.auth.SessionState
import com.fenraro.app.core.auth.SessionStore
import com.fenraro.app.core.cache.DiskCache
import com.fenraro.app.core.config.ServerConfig
import com.fenraro.app.core.config.SharedPrefsKeyValueStore
import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.realtime.OkHttpSocketTransportFactory
import com.fenraro.app.core.realtime.PhoenixSocket
import com.fenraro.app.core.realtime.SocketSessionBinder
import com.fenraro.app.core.realtime.SocketTransportFactory
import com.fenraro.app.feature.chat.ChatServices
import com.fenraro.app.feature.huddle.HuddleManager
import com.fenraro.app.feature.huddle.createHuddleManager
import com.fenraro.app.feature.intents.AppNavigator
import com.fenraro.app.feature.intents.ConversationShortcuts
import com.fenraro.app.feature.intents.NzeroActions
import com.fenraro.app.feature.presence.PresenceStore
import com.fenraro.app.feature.push.FcmPushProvider
import com.fenraro.app.feature.push.NotificationRouter
import com.fenraro.app.feature.push.PushController
import com.fenraro.app.feature.push.PushProvider
import com.fenraro.app.feature.settings.ThemeManager
import java.io.File
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Manual dependency container holding the app's session graph.
 */
class AppContainer(
    context: Context,
    /**
     * Process foreground/background. Defaults to the process lifecycle;
     * tests can inject a plain flow.
     */
    isForeground: Flow<Boolean> = ProcessLifecycleOwner.get().lifecycle.currentStateFlow
        .map { it.isAtLeast(Lifecycle.State.STARTED) },
    sessionStore: SessionStore = EncryptedSessionStore(context.applicationContext),
    pushProvider: (Context) -> PushProvider = { FcmPushProvider(it) },
    huddleManagerFactory: (Context, AppContainer) -> HuddleManager = { ctx, c ->
        createHuddleManager(ctx, c)
    },
    socketTransportFactory: SocketTransportFactory = OkHttpSocketTransportFactory(),
) {
    /**
     * App-lifetime scope.
     */
    private val appScope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // The application context is held because this container lives for the whole process; keeping
    // an Activity here would leak it.
    private val appContext: Context = context.applicationContext

    /**
     * Per-install shared-preferences store for device config and the
     * intent nonce.
     */
    val prefs = SharedPrefsKeyValueStore(context)

    /**
     * Runtime-configurable server base URL.
     */
    val serverConfig: ServerConfig = ServerConfig(prefs)

    /**
     * Conversation cache, scoped per account+server on use. Lives under
     * `noBackupFilesDir` so it stays out of backups.
     */
    val diskCache: DiskCache = DiskCache(File(context.noBackupFilesDir, "Chat"))

    // Exposes the injected store, which may be a non-encrypted fake; the legacy migration in init
    // runs only for EncryptedSessionStore.
    val sessionStore: SessionStore = sessionStore

    // The base URL is a lambda, so a server change through serverConfig applies to the next
    // request without rebuilding the client.
    val apiClient: ApiClient =
        ApiClient(apiBase = { serverConfig.apiBaseUrl }, session = sessionStore)

    // onSignedOut refers to imageLoader, push, presence, navigator and actions, which are declared
    // later. It is only safe because the callback runs after construction; invoking it during init
    // would hit uninitialized fields. Cached chat data and media bytes are dropped before push and
    // navigation are reset.
    val authRepository: AuthRepository =
        AuthRepository(
            apiClient, sessionStore,
            scope = appScope,
            flowStore = prefs,
            onSignedOut = {
                diskCache.clearAll()
                // Drop cached bytes so the prior session's media never
                // survives sign-out.
                imageLoader.clear()
                // Also clears per-account chat data.
                ChatServices.clearAccountData(context)
                // Then reset push, shortcuts, presence and navigation.
                push.onSignedOut()
                ConversationShortcuts.clear(appContext)
                presence.clear()
                navigator.reset()
                actions.reset()
            },
            storedSessionIsForAnotherServer = { serverConfig.storedDomainRejected },
            onStoredSessionDiscarded = { serverConfig.acknowledgeRejectedDomain() },
            beforeSignOut = { push.onSigningOut() },
        )

    /**
     * Cross-feature navigation intent.
     */
    val navigator: AppNavigator =
        AppNavigator(NotificationRouter.create(apiClient))

    /**
     * Per-install nonce for action intents, generated once and persisted
     * in [prefs].
     */
    val intentNonce: String by lazy {
        // The stored value wins, so the nonce stays stable across launches; only a missing value
        // triggers generation. 16 random bytes become 32 lowercase hex characters, since each byte
        // formats as two digits, e.g. 0x0a becomes "0a".
        prefs.getString(KEY_INTENT_NONCE)
            ?: ByteArray(16)
                .also { SecureRandom().nextBytes(it) }
                .joinToString("") { "%02x".format(it) }
                .also { prefs.putString(KEY_INTENT_NONCE, it) }
    }

    /**
     * Local side effects for action intents so they can be driven
     * in-process and from tests.
     */
    val actions: NzeroActions =
        NzeroActions(
            apiClient,
            prefs,
            isSignedIn = { sessionStore.accessToken != null },
            currentUserId = { signedInUserId() },
        )

    /**
     * Push orchestration; the provider is built lazily from the injected
     * factory.
     */
    val push: PushController by lazy {
        // Being lazy, the provider factory runs on first access to push, which may be from the
        // sign-out callback or a collector rather than construction. isForeground and intentNonce
        // are read through lambdas, so each call sees the current value.
        PushController(
            context = appContext,
            api = apiClient,
            provider = pushProvider(appContext),
            actions = actions,
            scope = appScope,
            hasSession = HasStoredSession(this),
            currentUserId = SignedInUserId(this),
            isForeground = { inForeground },
            intentNonce = { intentNonce },
        )
    }

    /**
     * Authorizes media requests.
     */
    val mediaAuth: MediaAuth = MediaAuth(apiClient, sessionStore, trustedOrigin = { serverConfig.baseUrl })

    /**
     * App-wide authorized image loading.
     */
    val imageLoader: AuthorizedImageLoader = AuthorizedImageLoader(mediaAuth)

    /**
     * App-auth link minting for browser opens.
     */
    val appAuthUrl: AppAuthUrl = AppAuthUrl(apiClient)

    /**
     * Appearance settings, keyed per signed-in user.
     */
    val themeManager: ThemeManager =
        ThemeManager(
            store = prefs,
            api = apiClient,
            scope = appScope,
            isSignedIn = { authRepository.state.value is SessionState.LoggedIn },
            currentUserId = { (authRepository.state.value as? SessionState.LoggedIn)?.user?.id },
        )

    // The userId and accessToken lambdas are read on each use, so the socket follows the current
    // session without being rebuilt.
    val socket: PhoenixSocket =
        PhoenixSocket(
            transportFactory = socketTransportFactory,
            accessToken = { sessionStore.accessToken },
            // WS URL comes from the configurable server config.
            socketBaseUrl = { serverConfig.webSocketUrl },
            // Null when signed out.
            currentUserId = {
                (authRepository.state.value as? SessionState.LoggedIn)?.user?.id
            },
            // Single-threaded scope so socket commands run in order.
            scope =
                CoroutineScope(
                    SupervisorJob() + Dispatchers.Default.limitedParallelism(1),
                ),
            refreshSession = { apiClient.refreshIfNeeded() },
        )

    /**
     * Presence state fed from the socket (attached in init).
     */
    val presence: PresenceStore = PresenceStore()

    /**
     * Call manager, built lazily on first use.
     */
    val huddles: HuddleManager by lazy { huddleManagerFactory(context, this) }

    // The binder is driven only from the init collectors; it owns the connect and disconnect
    // decisions for socket.
    internal val socketBinder: SocketSessionBinder =
        SocketSessionBinder(socket)

    /**
     * Process-foreground flag, updated from the session/foreground
     * collector in init.
     */
    @Volatile
    internal var inForeground: Boolean = false

    // The init steps rely on every property above being initialized, so this block has to stay
    // after them.
    init {
        // Prepare the encrypted session store off the main thread.
        (sessionStore as? EncryptedSessionStore)?.let { store ->
            appScope.launch(Dispatchers.IO, block = WarmUpSessionStore(store))
        }
        // Presence is attached before the collectors launch, so it is already listening when the
        // socket first becomes active.
        presence.attach(socket, appScope)
        // The theme manager follows the signed-in account.
        appScope.launch { authRepository.state.collect(ThemeAccountCollector(this@AppContainer)) }
        // One (user, foreground) signal drives both the socket gate and push focus: the socket is
        // active only while signed in and in the foreground, follows login and logout, and
        // distinctUntilChanged skips repeated pairs so the binder sees only real transitions.
        appScope.launch {
            SessionUserIdFlow(authRepository.state)
                .combine(isForeground, PairUserWithForeground())
                .distinctUntilChanged()
                .collect(ForegroundUserCollector(this@AppContainer))
        }
    }

    /** Whether a persisted session exists that should be restored. */
    internal fun hasStoredSession(): Boolean =
        sessionStore.accessToken != null || sessionStore.refreshToken != null

    /** Signed-in user id: live state first, then the offline-safe cache. */
    internal fun signedInUserId(): String? =
        (authRepository.state.value as? SessionState.LoggedIn)?.user?.id
            ?: sessionStore.cachedUser?.id

    /**
     * The account scope for a user id, bound to that user's live login.
     * Returns the tagged scope only when that id is the presently
     * logged-in user; otherwise (signed-out or account switched) it returns
     * a distinct quarantined scope the cache is never tagged with, so a
     * queued old-account flush can neither read nor tag the live account.
     */
    fun accountScope(userId: String?): String {
        // Scopes are keyed by server base URL plus user id, so the same user on another server
        // gets a separate scope; a null id maps to "signed-out".
        val key = DiskCache.scope(serverConfig.baseUrl, userId ?: "signed-out")
        val liveUserId =
            (authRepository.state.value as? SessionState.LoggedIn)?.user?.id
        // Only an exact match with the live LoggedIn user gets the tagged scope; a null id or any
        // mismatch gets "@revoked", so a flush queued under a previous account lands in a scope
        // the cache never tags.
        return if (userId != null && userId == liveUserId) diskCache.tag(key) else "$key@revoked"
    }

    // Changing this key orphans the stored nonce and produces a new one on next launch.
    private companion object {
        /**
         * Per-install intent nonce key.
         */
        const val KEY_INTENT_NONCE = "intents.nonce"
    }
}
