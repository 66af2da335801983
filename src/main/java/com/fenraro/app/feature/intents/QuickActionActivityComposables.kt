/*
 * Holds ready-made Compose lambdas: two indeterminate progress spinners and three button labels
 * for opening nzero or cancelling.
 */
package com.fenraro.app.feature.intents

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object QuickActionActivityComposables {
    internal val loadingSpinner: @Composable () -> Unit = { CircularProgressIndicator() }

    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so these labels can be
     * passed straight in.
     */
    internal val openNzeroLabel: @Composable RowScope.() -> Unit = { Text("Open nzero") }

    internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }

    internal val runningSpinner: @Composable () -> Unit = { CircularProgressIndicator() }

    internal val openInNzeroLabel: @Composable RowScope.() -> Unit = { Text("Open in nzero") }
}
