package com.fenraro.app.feature.routines

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding_3ABfNKs
import androidx.compose.foundation.layout.padding_qDBjuR0
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator_LxG7B9w
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text__4IGK_g
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenraro.app.ui.SectionLabel

/**
 * Holds each lambda that captures nothing from its call site as a single shared instance, so the
 * screen passes the same object on every recomposition and callers taking it as a parameter can
 * skip instead of seeing a new lambda each time.
 */
@Suppress("unused", "UNCHECKED_CAST")
object `ComposableSingletons$RoutinesScreenKt` {
    /**
     * The key must stay unique within this object and constant across builds, because the runtime
     * uses it to match this group to the slot table from the previous composition; tracked = false
     * means the instance is never re-created to track captured state, which is correct only while
     * the block captures nothing.
     */
    internal val `lambda$-106313906`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = -106313906, tracked = false,
        block = { _: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C88@4172L11:RoutinesScreen.kt#5ov1af")
            if (composer.shouldExecute((changed and 0x11) != 16, changed and 0x1)) {
                // Tracing calls only run while a system trace is recording, so normal frames pay
                // just this check.
                if (isTraceInProgress()) {
                    // The label names the source line so the trace span can be matched back to the
                    // screen code; it is for tooling only and has no effect on layout.
                    traceEventStart(-106313906, changed, -1, "com.fenraro.app.feature.routines.ComposableSingletons${"$"}RoutinesScreenKt.lambda$-106313906.<anonymous> (RoutinesScreen.kt:88)")
                }
                // The trailing 131070 is a default mask: every parameter bit except the first is
                // set, so only the text is taken as given and every other argument falls back to
                // its default, making the zeros and nulls placeholders rather than real values.
                Text__4IGK_g("New", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                // Skipping still has to move the composer past this group, otherwise the slot
                // table would fall out of step with the groups that follow.
                composer.skipToGroupEnd()
            }
        }
    ) as (RowScope, Composer, Int) -> Unit

    /**
     * Shares the shape of the block above; only the key, trace label and shown text differ, and a
     * new key must not collide with any existing one.
     */
    internal val `lambda$-651793898`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = -651793898, tracked = false,
        block = { _: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C93@4753L19:RoutinesScreen.kt#5ov1af")
            if (composer.shouldExecute((changed and 0x11) != 16, changed and 0x1)) {
                if (isTraceInProgress()) {
                    traceEventStart(-651793898, changed, -1, "com.fenraro.app.feature.routines.ComposableSingletons${"$"}RoutinesScreenKt.lambda$-651793898.<anonymous> (RoutinesScreen.kt:93)")
                }
                Text__4IGK_g("New routine", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        }
    ) as (RowScope, Composer, Int) -> Unit

    /**
     * This label reads the error color from the current theme, so the lookup runs inside the
     * composition and follows a theme change without capturing anything.
     */
    internal val `lambda$-1694277953`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = -1694277953, tracked = false,
        block = { _: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C161@8421L11,161@8384L55:RoutinesScreen.kt#5ov1af")
            if (composer.shouldExecute((changed and 0x11) != 16, changed and 0x1)) {
                if (isTraceInProgress()) {
                    traceEventStart(-1694277953, changed, -1, "com.fenraro.app.feature.routines.ComposableSingletons${"$"}RoutinesScreenKt.lambda$-1694277953.<anonymous> (RoutinesScreen.kt:161)")
                }
                // Mask 131066 leaves bit 2 clear as well as bit 0, so the color argument is used
                // as passed while the rest keep their defaults; with 131070 the error color would
                // be ignored.
                Text__4IGK_g("Delete", null, MaterialTheme.getColorScheme(composer, MaterialTheme.`$stable`).getError_0d7_KjU(), 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131066)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        }
    ) as (RowScope, Composer, Int) -> Unit

    /**
     * Item-scope variant used as a header inside a lazy list; the ignored LazyItemScope receiver
     * only fixes the call shape expected by the list builder.
     */
    internal val `lambda$400456096`: (LazyItemScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = 400456096, tracked = false,
        block = { _: LazyItemScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C164@8493L60:RoutinesScreen.kt#5ov1af")
            if (composer.shouldExecute((changed and 0x11) != 16, changed and 0x1)) {
                if (isTraceInProgress()) {
                    traceEventStart(400456096, changed, -1, "com.fenraro.app.feature.routines.ComposableSingletons${"$"}RoutinesScreenKt.lambda$400456096.<anonymous> (RoutinesScreen.kt:164)")
                }
                // Value 54 marks both the text and the modifier as static, so the label can skip
                // whenever its own inputs are unchanged; that holds only while both stay
                // constants.
                SectionLabel("Configuration", padding_qDBjuR0(Modifier, top = 12.dp), composer, 54, 0)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        }
    ) as (LazyItemScope, Composer, Int) -> Unit

    internal val `lambda$869182630`: (LazyItemScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = 869182630, tracked = false,
        block = { _: LazyItemScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C176@9449L59:RoutinesScreen.kt#5ov1af")
            if (composer.shouldExecute((changed and 0x11) != 16, changed and 0x1)) {
                if (isTraceInProgress()) {
                    traceEventStart(869182630, changed, -1, "com.fenraro.app.feature.routines.ComposableSingletons${"$"}RoutinesScreenKt.lambda$869182630.<anonymous> (RoutinesScreen.kt:176)")
                }
                SectionLabel("Instructions", padding_qDBjuR0(Modifier, top = 12.dp), composer, 54, 0)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        }
    ) as (LazyItemScope, Composer, Int) -> Unit

    internal val `lambda$1025424808`: (LazyItemScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = 1025424808, tracked = false,
        block = { _: LazyItemScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C178@9572L58:RoutinesScreen.kt#5ov1af")
            if (composer.shouldExecute((changed and 0x11) != 16, changed and 0x1)) {
                if (isTraceInProgress()) {
                    traceEventStart(1025424808, changed, -1, "com.fenraro.app.feature.routines.ComposableSingletons${"$"}RoutinesScreenKt.lambda$1025424808.<anonymous> (RoutinesScreen.kt:178)")
                }
                SectionLabel("Recent runs", padding_qDBjuR0(Modifier, top = 12.dp), composer, 54, 0)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        }
    ) as (LazyItemScope, Composer, Int) -> Unit

    /**
     * Loading row shown as a list item; it draws an indeterminate spinner with 8 dp of space on
     * every side.
     */
    internal val `lambda$726869729`: (LazyItemScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = 726869729, tracked = false,
        block = { _: LazyItemScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C181@9741L49:RoutinesScreen.kt#5ov1af")
            if (composer.shouldExecute((changed and 0x11) != 16, changed and 0x1)) {
                if (isTraceInProgress()) {
                    traceEventStart(726869729, changed, -1, "com.fenraro.app.feature.routines.ComposableSingletons${"$"}RoutinesScreenKt.lambda$726869729.<anonymous> (RoutinesScreen.kt:181)")
                }
                // Mask 30 sets bits 1 to 4, so only the modifier is taken and the color, stroke
                // width, track color and cap are defaulted.
                CircularProgressIndicator_LxG7B9w(padding_3ABfNKs(Modifier, 8.dp), 0L, 0.0f, 0L, 0, composer, 6, 30)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        }
    ) as (LazyItemScope, Composer, Int) -> Unit

    /**
     * Empty-state row for the runs list; the muted variant color keeps it visually apart from real
     * entries.
     */
    internal val `lambda$1397543626`: (LazyItemScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = 1397543626, tracked = false,
        block = { _: LazyItemScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C182@9882L11,182@9840L71:RoutinesScreen.kt#5ov1af")
            if (composer.shouldExecute((changed and 0x11) != 16, changed and 0x1)) {
                if (isTraceInProgress()) {
                    traceEventStart(1397543626, changed, -1, "com.fenraro.app.feature.routines.ComposableSingletons${"$"}RoutinesScreenKt.lambda$1397543626.<anonymous> (RoutinesScreen.kt:182)")
                }
                Text__4IGK_g("No runs yet", null, MaterialTheme.getColorScheme(composer, MaterialTheme.`$stable`).getOnSurfaceVariant_0d7_KjU(), 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131066)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        }
    ) as (LazyItemScope, Composer, Int) -> Unit

    /**
     * Lambdas with no receiver test (changed and 0x3) != 2 instead of 0x11, since with no receiver
     * the composer flags sit in the lowest two bits.
     */
    internal val `lambda$232174782`: (Composer, Int) -> Unit = composableLambdaInstance(
        key = 232174782, tracked = false,
        block = { composer: Composer, changed: Int ->
            sourceInformation(composer, "C201@11039L22:RoutinesScreen.kt#5ov1af")
            if (composer.shouldExecute((changed and 0x3) != 2, changed and 0x1)) {
                if (isTraceInProgress()) {
                    traceEventStart(232174782, changed, -1, "com.fenraro.app.feature.routines.ComposableSingletons${"$"}RoutinesScreenKt.lambda$232174782.<anonymous> (RoutinesScreen.kt:201)")
                }
                Text__4IGK_g("Delete Routine", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        }
    ) as (Composer, Int) -> Unit

    internal val `lambda$1648400887`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = 1648400887, tracked = false,
        block = { _: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C203@11302L11,203@11265L55:RoutinesScreen.kt#5ov1af")
            if (composer.shouldExecute((changed and 0x11) != 16, changed and 0x1)) {
                if (isTraceInProgress()) {
                    traceEventStart(1648400887, changed, -1, "com.fenraro.app.feature.routines.ComposableSingletons${"$"}RoutinesScreenKt.lambda$1648400887.<anonymous> (RoutinesScreen.kt:203)")
                }
                Text__4IGK_g("Delete", null, MaterialTheme.getColorScheme(composer, MaterialTheme.`$stable`).getError_0d7_KjU(), 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131066)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        }
    ) as (RowScope, Composer, Int) -> Unit

    internal val `lambda$2146957689`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = 2146957689, tracked = false,
        block = { _: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C204@11406L14:RoutinesScreen.kt#5ov1af")
            if (composer.shouldExecute((changed and 0x11) != 16, changed and 0x1)) {
                if (isTraceInProgress()) {
                    traceEventStart(2146957689, changed, -1, "com.fenraro.app.feature.routines.ComposableSingletons${"$"}RoutinesScreenKt.lambda$2146957689.<anonymous> (RoutinesScreen.kt:204)")
                }
                Text__4IGK_g("Cancel", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        }
    ) as (RowScope, Composer, Int) -> Unit

    /**
     * Button label block, same shape as the other RowScope text blocks; only the key, trace label
     * and text differ.
     */
    internal val `lambda$-1315726540`: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        key = -1315726540, tracked = false,
        block = { _: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C245@13287L12:RoutinesScreen.kt#5ov1af")
            if (composer.shouldExecute((changed and 0x11) != 16, changed and 0x1)) {
                if (isTraceInProgress()) {
                    traceEventStart(-1315726540, changed, -1, "com.fenraro.app.feature.routines.ComposableSingletons${"$"}RoutinesScreenKt.lambda$-1315726540.<anonymous> (RoutinesScreen.kt:245)")
                }
                Text__4IGK_g("Done", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        }
    ) as (RowScope, Composer, Int) -> Unit

    /**
     * Text-field label slot; taking no receiver, it uses the two-bit skip check.
     */
    internal val `lambda$-1693888187`: (Composer, Int) -> Unit = composableLambdaInstance(
        key = -1693888187, tracked = false,
        block = { composer: Composer, changed: Int ->
            sourceInformation(composer, "C258@14117L12:RoutinesScreen.kt#5ov1af")
            if (composer.shouldExecute((changed and 0x3) != 2, changed and 0x1)) {
                if (isTraceInProgress()) {
                    traceEventStart(-1693888187, changed, -1, "com.fenraro.app.feature.routines.ComposableSingletons${"$"}RoutinesScreenKt.lambda$-1693888187.<anonymous> (RoutinesScreen.kt:258)")
                }
                Text__4IGK_g("Name", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        }
    ) as (Composer, Int) -> Unit

    internal val `lambda$636547644`: (Composer, Int) -> Unit = composableLambdaInstance(
        key = 636547644, tracked = false,
        block = { composer: Composer, changed: Int ->
            sourceInformation(composer, "C259@14279L20:RoutinesScreen.kt#5ov1af")
            if (composer.shouldExecute((changed and 0x3) != 2, changed and 0x1)) {
                if (isTraceInProgress()) {
                    traceEventStart(636547644, changed, -1, "com.fenraro.app.feature.routines.ComposableSingletons${"$"}RoutinesScreenKt.lambda$636547644.<anonymous> (RoutinesScreen.kt:259)")
                }
                Text__4IGK_g("Instructions", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        }
    ) as (Composer, Int) -> Unit

    /**
     * The example in this hint is display text only; nothing in this block parses or checks the
     * expression.
     */
    internal val `lambda$-831316593`: (Composer, Int) -> Unit = composableLambdaInstance(
        key = -831316593, tracked = false,
        block = { composer: Composer, changed: Int ->
            sourceInformation(composer, "C278@15844L42:RoutinesScreen.kt#5ov1af")
            if (composer.shouldExecute((changed and 0x3) != 2, changed and 0x1)) {
                if (isTraceInProgress()) {
                    traceEventStart(-831316593, changed, -1, "com.fenraro.app.feature.routines.ComposableSingletons${"$"}RoutinesScreenKt.lambda$-831316593.<anonymous> (RoutinesScreen.kt:278)")
                }
                Text__4IGK_g("Cron expression (e.g. 0 9 * * 1-5)", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        }
    ) as (Composer, Int) -> Unit

    /**
     * Marks the keyword as optional in the label alone; whether an empty value is accepted is
     * decided where the field's value is used.
     */
    internal val `lambda$-1993448836`: (Composer, Int) -> Unit = composableLambdaInstance(
        key = -1993448836, tracked = false,
        block = { composer: Composer, changed: Int ->
            sourceInformation(composer, "C293@17026L26:RoutinesScreen.kt#5ov1af")
            if (composer.shouldExecute((changed and 0x3) != 2, changed and 0x1)) {
                if (isTraceInProgress()) {
                    traceEventStart(-1993448836, changed, -1, "com.fenraro.app.feature.routines.ComposableSingletons${"$"}RoutinesScreenKt.lambda$-1993448836.<anonymous> (RoutinesScreen.kt:293)")
                }
                Text__4IGK_g("Keyword (optional)", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        }
    ) as (Composer, Int) -> Unit
}
