/*
 * Applies one fixed notification mode through a suspend callback and shows a snackbar only when
 * the callback returns an error text.
 */
package com.fenraro.app.feature.chat

import androidx.compose.material3.SnackbarHostState
import com.fenraro.app.core.model.NotifyMode
import kotlinx.coroutines.CoroutineScope

internal class ChangeNotifyMode(
    private val onSetNotifyMode: suspend (NotifyMode) -> String?,
    private val mode: NotifyMode,
    private val snackbar: SnackbarHostState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val err = onSetNotifyMode(mode)
        // A null result counts as success, so nothing is shown.
        if (err != null) snackbar.showSnackbar("Couldn't change notifications: $err")
    }
}
