/*
 * Packages one snackbar message as a suspend block taking a CoroutineScope.
 */
package com.fenraro.app.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

/** Shows [text] in [snackbar] when launched. */
internal class ShowSnackbarMessage(
    private val snackbar: SnackbarHostState,
    private val text: String,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Suspends until the snackbar is dismissed or times out.
    snackbar.showSnackbar(text)
  }
}
