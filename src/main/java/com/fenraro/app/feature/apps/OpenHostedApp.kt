package com.fenraro.app.feature.apps

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.fenraro.app.ui.openInCustomTab
import kotlinx.coroutines.CoroutineScope

/**
 * Resolves the hosted app's address and opens it in a custom tab; shows a Snackbar
 * when there is no address or no browser could open it.
 */
internal class OpenHostedApp(
    private val launcher: HostedAppLauncher,
    private val app: HostedApp,
    private val vm: AppsViewModel,
    private val snackbar: SnackbarHostState,
    private val androidContext: Context,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope parameter is unused. showSnackbar suspends until the message is dismissed, so this
     * call is held that long.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Reads the current app list at click time, so resolve sees the latest state.
        val apps = vm.state.value.apps
        // A false result from openInCustomTab means no browser could open the address, and that
        // gets its own message.
        when (val s = launcher.resolve(app, apps)) {
            // A null result from resolve means there is no usable address, so no tab is opened.
            null -> snackbar.showSnackbar("This app has no valid address.")
            else -> if (!openInCustomTab(androidContext, s)) snackbar.showSnackbar("Couldn't open a browser.")
        }
    }
}
