package com.fenraro.app.feature.huddle

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Top-level so one lambda instance is shared by every caller; the RowScope receiver lets it fill a
 * button content slot.
 */
internal val cancelTextLambda: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}
