package com.fenraro.app.feature.widgets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Holds a single composable lambda so the button content is built once and reused across
 * recompositions.
 */
internal object WidgetViewsComposables {

    // Content of the "Open page" outlined button.
    internal val openPageLabel: @Composable RowScope.() -> Unit = {
        Text("Open page")
    }
}
