package com.fenraro.app.feature.huddle

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Colour is read from the theme at composition, so it follows theme changes.
 */
internal val leaveTextLambda: @Composable RowScope.() -> Unit = {
    Text("Leave", color = MaterialTheme.colorScheme.error)
}

internal val closeTextLambda: @Composable RowScope.() -> Unit = {
    Text("✕")
}

internal val joinButtonLambda: @Composable RowScope.() -> Unit = {
    Text("Join")
}

internal val closeIconTextLambda: @Composable RowScope.() -> Unit = {
    Text("✕")
}
