package com.fenraro.app.feature.calendar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Keyed, cached text lambdas used by CreateEventScreen's buttons, labels and dialogs.
@Suppress("ktlint:standard:class-naming")
internal object `ComposableSingletons$CreateEventScreenKt` {
    /**
     * Each label is one lambda instance, created once; it captures no state and its text never
     * changes.
     */
    internal val `lambda$1665765933`: @Composable () -> Unit = {
        Text(text = "New Event")
    }
    internal val `lambda$-710640338`: @Composable () -> Unit = {
        Text(text = "✕")
    }
    /**
     * The RowScope receiver matches the content slot of a Material3 button, so this value can be
     * passed directly as button content. A plain () -> Unit would not fit that parameter.
     */
    internal val `lambda$-1276027489`: @Composable RowScope.() -> Unit = {
        Text(text = "Create")
    }
    internal val `lambda$-1529135572`: @Composable () -> Unit = {
        Text(text = "Event title")
    }
    internal val `lambda$-1851152619`: @Composable () -> Unit = {
        Text(text = "Location")
    }
    internal val `lambda$-899320780`: @Composable () -> Unit = {
        Text(text = "Description")
    }
    internal val `lambda$-463364649`: @Composable RowScope.() -> Unit = {
        Text(text = "Remove")
    }
    internal val `lambda$-149544783`: @Composable () -> Unit = {
        Text(text = "Add email")
    }
    internal val `lambda$-983000146`: @Composable RowScope.() -> Unit = {
        Text(text = "Add")
    }
    internal val `lambda$377360180`: @Composable RowScope.() -> Unit = {
        Text(text = "OK")
    }
    internal val `lambda$1781229366`: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }
    /**
     * This "OK" repeats the ones at 84 and 116 under a different key. Each key belongs to its own
     * call site, so merging them would give separate buttons one shared group.
     */
    internal val `lambda$-856059543`: @Composable RowScope.() -> Unit = {
        Text(text = "OK")
    }
    /**
     * This is a second "Cancel" with its own key, separate from the one at 92, for the same reason
     * as the repeated "OK" labels.
     */
    internal val `lambda$1243678887`: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }
    internal val `lambda$1378091115`: @Composable RowScope.() -> Unit = {
        Text(text = "OK")
    }
    /**
     * This lambda has no receiver, so it fits a title slot such as a dialog's rather than button
     * content.
     */
    internal val `lambda$-1112898638`: @Composable () -> Unit = {
        Text(text = "Error")
    }
}
