package com.fenraro.app.feature.intents

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$QuickActionActivityKt` {
    /**
     * Two spinner members stay separate because each is bound to its own call site.
     */
    internal val `lambda$-1158267756`: @Composable () -> Unit = { CircularProgressIndicator() }

    internal val `lambda$1726869120`: @Composable RowScope.() -> Unit = { Text("Open nzero") }

    /**
     * Labels are hardcoded English, not string resources, so they are not localized.
     */
    internal val `lambda$-1260493805`: @Composable RowScope.() -> Unit = { Text("Cancel") }

    internal val `lambda$950782453`: @Composable () -> Unit = { CircularProgressIndicator() }

    internal val `lambda$-24903130`: @Composable RowScope.() -> Unit = { Text("Open in nzero") }
}
