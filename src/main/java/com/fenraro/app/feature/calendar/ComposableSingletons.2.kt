package com.fenraro.app.feature.calendar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

// Keyed, cached text lambdas used by CreateEventScreen's buttons, labels and dialogs.
@Suppress("ktlint:standard:class-naming")
internal object `ComposableSingletons$CreateEventScreenKt` {
    /**
     * The key passed to composableLambdaInstance must stay unique within this object and unchanged
     * between builds, because the runtime uses it to match the lambda's group across
     * recompositions. Passing false marks the lambda as untracked, which fits since it captures no
     * state and its text never changes.
     */
    internal val `lambda$1665765933`: @Composable () -> Unit =
        composableLambdaInstance(
            1665765933,
            false,
            @Composable {
                Text(text = "New Event")
            },
        ) as @Composable () -> Unit
    internal val `lambda$-710640338`: @Composable () -> Unit =
        composableLambdaInstance(
            -710640338,
            false,
            @Composable {
                Text(text = "✕")
            },
        ) as @Composable () -> Unit
    /**
     * The RowScope receiver matches the content slot of a Material3 button, so this value can be
     * passed directly as button content. A plain () -> Unit would not fit that parameter.
     */
    internal val `lambda$-1276027489`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            -1276027489,
            false,
            @Composable fun RowScope.() {
                Text(text = "Create")
            },
        ) as @Composable RowScope.() -> Unit
    internal val `lambda$-1529135572`: @Composable () -> Unit =
        composableLambdaInstance(
            -1529135572,
            false,
            @Composable {
                Text(text = "Event title")
            },
        ) as @Composable () -> Unit
    internal val `lambda$-1851152619`: @Composable () -> Unit =
        composableLambdaInstance(
            -1851152619,
            false,
            @Composable {
                Text(text = "Location")
            },
        ) as @Composable () -> Unit
    internal val `lambda$-899320780`: @Composable () -> Unit =
        composableLambdaInstance(
            -899320780,
            false,
            @Composable {
                Text(text = "Description")
            },
        ) as @Composable () -> Unit
    internal val `lambda$-463364649`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            -463364649,
            false,
            @Composable fun RowScope.() {
                Text(text = "Remove")
            },
        ) as @Composable RowScope.() -> Unit
    internal val `lambda$-149544783`: @Composable () -> Unit =
        composableLambdaInstance(
            -149544783,
            false,
            @Composable {
                Text(text = "Add email")
            },
        ) as @Composable () -> Unit
    internal val `lambda$-983000146`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            -983000146,
            false,
            @Composable fun RowScope.() {
                Text(text = "Add")
            },
        ) as @Composable RowScope.() -> Unit
    internal val `lambda$377360180`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            377360180,
            false,
            @Composable fun RowScope.() {
                Text(text = "OK")
            },
        ) as @Composable RowScope.() -> Unit
    internal val `lambda$1781229366`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            1781229366,
            false,
            @Composable fun RowScope.() {
                Text(text = "Cancel")
            },
        ) as @Composable RowScope.() -> Unit
    /**
     * This "OK" repeats the ones at 84 and 116 under a different key. Each key belongs to its own
     * call site, so merging them would give separate buttons one shared group.
     */
    internal val `lambda$-856059543`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            -856059543,
            false,
            @Composable fun RowScope.() {
                Text(text = "OK")
            },
        ) as @Composable RowScope.() -> Unit
    /**
     * This is a second "Cancel" with its own key, separate from the one at 92, for the same reason
     * as the repeated "OK" labels.
     */
    internal val `lambda$1243678887`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            1243678887,
            false,
            @Composable fun RowScope.() {
                Text(text = "Cancel")
            },
        ) as @Composable RowScope.() -> Unit
    internal val `lambda$1378091115`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            1378091115,
            false,
            @Composable fun RowScope.() {
                Text(text = "OK")
            },
        ) as @Composable RowScope.() -> Unit
    /**
     * This lambda has no receiver, so it fits a title slot such as a dialog's rather than button
     * content.
     */
    internal val `lambda$-1112898638`: @Composable () -> Unit =
        composableLambdaInstance(
            -1112898638,
            false,
            @Composable {
                Text(text = "Error")
            },
        ) as @Composable () -> Unit
}
