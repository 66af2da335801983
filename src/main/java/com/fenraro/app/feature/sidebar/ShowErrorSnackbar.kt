/*
 * Suspending callback that shows one fixed message in a snackbar host.
 */
package com.fenraro.app.feature.sidebar

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

/** Shows [msg] in [snackbar]. */
internal class ShowErrorSnackbar(
    private val snackbar: SnackbarHostState,
    private val msg: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // showSnackbar suspends until the snackbar is dismissed, so invoke returns only then.
        snackbar.showSnackbar(msg)
    }
}
