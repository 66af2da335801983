package com.fenraro.app

import android.content.Intent
import android.content.IntentSender
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenraro.app.app.AppContainer
import com.fenraro.app.app.NzeroApplication
import com.fenraro.app.core.auth.SessionState
import com.fenraro.app.feature.auth.LoginRoute
import com.fenraro.app.feature.auth.LoginViewModel
import com.fenraro.app.feature.huddle.HuddlePipController
import com.fenraro.app.feature.huddle.LocalHuddlePip
import com.fenraro.app.feature.intents.AppRoute
import com.fenraro.app.feature.intents.DeepLinks
import com.fenraro.app.feature.shell.MainShell
import com.fenraro.app.feature.widgets.LocalWidgetImageLoader
import com.fenraro.app.ui.theme.NzeroTheme
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Main launcher activity.
 *
 * * **Deep-links**: a navigation intent is resolved by
 *   [com.fenraro.app.feature.intents.DeepLinks]`.fromIntent` in [onCreate] /
 *   [onNewIntent] and submitted to the app-wide navigator. Cold launch and warm
 *   re-tap take the same path; a warm tap does not rebuild this activity.
 * * **OAuth callback**: a `clovr://oauth-callback?...` redirect is captured in
 *   [onCreate] / [onNewIntent] into a state flow handed to the composable. The
 *   callback's `data` is cleared before the route capture reads the intent, so
 *   a callback and a route never collide.
 * * **Edge-to-edge / theme**: the body draws edge-to-edge under transparent
 *   system bars whose icon style follows the in-app theme.
 */
class MainActivity : ComponentActivity() {
    /** Picture-in-picture controller for the Huddle feature (see [HuddlePipController]). */
    internal var huddlePip: HuddlePipController? = null
        private set

    /**
     * The full callback URI as a string, or null when none is pending. It is reset to null only
     * through `onOauthConsumed`, so a callback stays visible to the UI until it reports it
     * handled.
     */
    private val oauthCallback = MutableStateFlow<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These are the default bars until the first composition applies the theme-aware style
        // below.
        enableEdgeToEdge()

        val nzero = (application as NzeroApplication).container

        // First launch / process recreation captures a deep-link or OAuth callback
        // here. A configuration change also recreates this activity but restores
        // `savedInstanceState` — re-reading the still-populated intent then would
        // re-submit the link that opened the app.
        if (savedInstanceState == null) {
            // The OAuth capture must run before the route capture. It nulls the intent's `data`,
            // so `DeepLinks` never sees the callback URI as a route.
            captureOAuthCallback(intent)
            captureRoute(intent)
        }

        // Huddles are read through the lambda on each use rather than captured once here.
        val pip = HuddlePipController(this) { nzero.huddles }
        pip.attach()
        huddlePip = pip

        setContent {
            val callback by oauthCallback.collectAsStateWithLifecycle()
            val themeState by nzero.themeManager.state.collectAsStateWithLifecycle()
            val isDark = themeState.forcedDark ?: isSystemInDarkTheme()
            // Keyed on `isDark`, so the bar icon style is re-applied on every theme flip. There is
            // nothing to undo, so `onDispose` is empty.
            DisposableEffect(isDark) {
                // Transparent system bars; icon style follows the in-app theme.
                val barStyle = if (isDark) SystemBarStyle.dark(Color.TRANSPARENT) else SystemBarStyle.light(
                    Color.TRANSPARENT,
                    Color.TRANSPARENT,
                )
                enableEdgeToEdge(
                    statusBarStyle = barStyle,
                    navigationBarStyle = barStyle,
                )
                onDispose { }
            }
            NzeroTheme(darkTheme = isDark, palette = themeState.palette) {
                CompositionLocalProvider(LocalHuddlePip provides pip) {
                    NzeroApp(
                        container = nzero,
                        oauthCallback = callback,
                        onOauthConsumed = { oauthCallback.value = null },
                    )
                }
            }
        }
    }

    /** Reports HOME/recents-style exits to [HuddlePipController]. */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // `huddlePip` is null only before onCreate assigns it, so this is a no-op in that window.
        huddlePip?.onUserLeaveHint()
    }

    /**
     * Holds off the Huddle PiP while this activity launches another one, so the
     * resulting `onUserLeaveHint` is not treated as a home-exit. The hold is
     * released right away only if `launch` throws.
     */
    private inline fun holdingPip(launch: () -> Unit) {
        // On success the hold is left in place, because the exit hint fires after `launch`
        // returns. Only a throwing launch undoes it here, and the original throwable is rethrown
        // unchanged.
        huddlePip?.holdOff()
        try {
            launch()
        } catch (t: Throwable) {
            huddlePip?.releaseHold()
            throw t
        }
    }

    override fun startActivity(intent: Intent, options: Bundle?) {
        // Every outgoing launch path goes through `holdingPip`, so a self-started activity never
        // looks like a home exit.
        holdingPip { super.startActivity(intent, options) }
    }

    @Deprecated("Deprecated in Java")
    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        // This is the same hold as `startActivity`. Result-based launches also trigger
        // `onUserLeaveHint`.
        holdingPip { super.startActivityForResult(intent, requestCode, options) }
    }

    @Deprecated("Deprecated in Java")
    override fun startIntentSenderForResult(
        intent: IntentSender,
        requestCode: Int,
        fillInIntent: Intent?,
        flagsMask: Int,
        flagsValues: Int,
        extraFlags: Int,
        options: Bundle?,
    ) {
        // This applies the same hold to IntentSender launches, such as pending intents from other
        // apps.
        holdingPip {
            super.startIntentSenderForResult(
                intent,
                requestCode,
                fillInIntent,
                flagsMask,
                flagsValues,
                extraFlags,
                options,
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Same order as in onCreate: consume the OAuth callback first, then resolve a route from
        // whatever remains of the intent.
        captureOAuthCallback(intent)
        // A warm re-tap: the new intent arrives here without re-running onCreate,
        // so submit it to the navigator the same way.
        captureRoute(intent)
    }

    /**
     * Resolves a deep-link via [DeepLinks] and submits the resulting [AppRoute]
     * to the navigator. The composable never sees the raw [Intent] or `Uri`.
     */
    private fun captureRoute(intent: Intent?) {
        val nzero = (application as NzeroApplication).container
        val route = DeepLinks.fromIntent(intent, nzero.intentNonce)
        if (route != null) {
            // The route is submitted only when `DeepLinks` resolved one. Unrecognised or absent
            // links leave the intent untouched.
            nzero.navigator.submit(route)
            // Handled: make this a plain relaunch so a later recreation (e.g. theme
            // change) cannot replay the same deep-link intent.
            intent?.action = Intent.ACTION_MAIN
        }
    }

    private fun captureOAuthCallback(intent: Intent?) {
        // An intent without `data` (a plain launcher tap) carries no callback, so there is nothing
        // to capture.
        val data = intent?.data ?: return
        if (intent.action == Intent.ACTION_VIEW &&
            data.scheme == "clovr" &&
            data.host == "oauth-callback"
        ) {
            // A repeated callback overwrites any one still pending; only the latest is kept.
            oauthCallback.value = data.toString()
            // Consume it so the route capture that reads this intent next cannot
            // misfire on the spent callback data.
            intent.data = null
        }
    }
}

/**
 * 把会话状态映射为 加载中→进度圈 / 无会话→登录页 / 有会话→主壳。
 */
@Composable
fun NzeroApp(container: AppContainer, oauthCallback: String?, onOauthConsumed: () -> Unit) {
    val repo = container.authRepository
    val sessionState by repo.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()

    // 首次组合时，若仍在加载中则探测存量 token
    LaunchedEffect(Unit) {
        // Re-checks the live state rather than the collected one, so a session already resolved
        // before this first composition is not restored again.
        if (repo.state.value == SessionState.Loading) repo.restoreSession()
    }

    // 每次回前台且已登录时尝试刷新访问令牌
    LifecycleEventEffect(Lifecycle.Event.ON_START) {
        // Reads repo.state directly so the check reflects the state at ON_START, not the last
        // recomposed value.
        if (repo.state.value is SessionState.LoggedIn) {
            // Launched on the composition scope because the lifecycle callback is not a coroutine;
            // the refresh is cancelled if NzeroApp leaves composition.
            scope.launch { container.apiClient.refreshIfNeeded() }
        }
    }

    when (val s = sessionState) {
        SessionState.Loading -> Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator()
        }

        SessionState.LoggedOut -> {
            // viewModel() keeps one LoginViewModel per owner, so the factory only runs on first
            // creation, not on every recomposition.
            val vm: LoginViewModel = viewModel(
                factory = LoginViewModel.factory(repo, container.serverConfig)
            )
            LoginRoute(vm, stringResource(R.string.app_name), oauthCallback, onOauthConsumed)
        }

        is SessionState.LoggedIn -> {
            // 把 AppContainer 持有的图片加载器落到 composition local,
            // 让 feature.widgets 下的组件都能拿到，不用每处显式传参
            CompositionLocalProvider(LocalWidgetImageLoader provides container.imageLoader) {
                MainShell(
                    container = container,
                    user = s.user,
                    offline = s.offline,
                    onLogout = { scope.launch { repo.logout() } }
                )
            }
        }
    }
}
