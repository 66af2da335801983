/*
 * Holds fixed composable content as top-level values: button labels typed as RowScope lambdas,
 * lazy-list items typed as LazyItemScope lambdas, and two lambdas with no receiver. Each is
 * created once when the file's values are set up, so a caller passing one hands over the same
 * instance on every recomposition.
 */
package com.fenraro.app.feature.huddle

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val loadEarlierLambda: @Composable RowScope.() -> Unit = {
    Text("Load earlier messages")
}

/**
 * Sized to 24 dp whatever width the list item offers.
 */
internal val loadingIndicatorLambda: @Composable LazyItemScope.() -> Unit = {
    CircularProgressIndicator(Modifier.size(24.dp))
}

internal val sharedNoticeLambda: @Composable LazyItemScope.() -> Unit = {
    Text("Messages here are shared with everyone in this huddle and saved with the session.", color = MaterialTheme.colorScheme.onSurfaceVariant)
}

internal val refreshLambda: @Composable RowScope.() -> Unit = {
    Text("Refresh")
}

/**
 * Has no receiver scope, unlike the button labels, so it fits slots that take a plain composable
 * lambda.
 */
internal val messageEveryoneLambda: @Composable () -> Unit = {
    Text("Message everyone")
}

internal val askAboutLambda: @Composable () -> Unit = {
    Text("Ask about this huddle")
}

internal val sendLambda: @Composable RowScope.() -> Unit = {
    Text("Send")
}

internal val detachLambda: @Composable RowScope.() -> Unit = {
    Text("Detach")
}

internal val attachLambda: @Composable RowScope.() -> Unit = {
    Text("Attach")
}
