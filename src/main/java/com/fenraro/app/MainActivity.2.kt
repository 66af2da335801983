package com.fenraro.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenraro.app.app.AppContainer
import com.fenraro.app.core.auth.SessionState
import com.fenraro.app.feature.auth.LoginRoute
import com.fenraro.app.feature.auth.LoginViewModel
import com.fenraro.app.feature.shell.MainShell
import com.fenraro.app.feature.widgets.LocalWidgetImageLoader
import kotlinx.coroutines.launch

/**
 * 把会话状态映射为 加载中→进度圈 / 无会话→登录页 / 有会话→主壳。
 */
@Composable
fun NzeroApp(container: AppContainer, appName: String, onAuthenticated: () -> Unit) {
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
            LoginRoute(vm, appName, onAuthenticated = onAuthenticated)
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
