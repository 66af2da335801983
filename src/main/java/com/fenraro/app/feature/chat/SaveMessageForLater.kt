/*
 * Saves one message by id through the later view model and always shows the outcome in a snackbar,
 * whether it succeeds or fails.
 */
package com.fenraro.app.feature.chat

import androidx.compose.material3.SnackbarHostState
import com.fenraro.app.core.model.Message
import com.fenraro.app.feature.later.LaterViewModel
import kotlinx.coroutines.CoroutineScope

internal class SaveMessageForLater(
    private val snackbar: SnackbarHostState,
    private val laterVm: LaterViewModel,
    private val message: Message,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val ok = laterVm.saveMessage(message.id)
        // showSnackbar suspends until the snackbar is dismissed, so invoke returns only after
        // that.
        snackbar.showSnackbar(if (ok) "Saved for later" else "Couldn't save for later.")
    }
}
