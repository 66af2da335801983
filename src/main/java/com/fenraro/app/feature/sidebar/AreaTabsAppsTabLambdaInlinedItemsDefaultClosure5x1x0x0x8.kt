package com.fenraro.app.feature.sidebar

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Draws one app row; the click handler is remembered per summary, env and context.
 */
class AreaTabsAppsTabLambdaInlinedItemsDefaultClosure5x1x0x0x8(
    private val items: List<HostedAppSummary>,
    private val env: SidebarEnv,
    private val context: Context,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        // Compose change flags for the scope and index parameters
        var dirty : Int = changed
        // The two bits per parameter are only computed when the caller left them unset: 0b0100
        // means changed, 0b0010 means unchanged.
        if ((changed and 0b0110) == 0) {
            dirty = dirty or if (composer.changed(scope)) 0b0100 else 0b0010
        }
        if ((changed and 0b00110000) == 0) {
            dirty = dirty or if (composer.changed(index)) 0b00100000
            else 0b00010000
        }

        // Skips the body only when both scope and index are known unchanged and the caller did not
        // force execution through the low bit.
        if (composer.shouldExecute((dirty and 0b10010011) != 0b10010010, dirty and 0b0001)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> " +
                            "(LazyDsl.kt:178)",
                )
            }
            // Throws if index is outside items, so items must match the count the list was built
            // with.
            val summary = items[index]
            composer.startReplaceGroup(-1750919472)
            AppRow(
                summary,
                remember(summary, env, context) {
                    AreaTabsAppsTabClosure2x2x1x1x4x1x1(summary, env, context)
                },
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Keeps the slot table in step when the body is skipped.
            composer.skipToGroupEnd()
        }
    }
}
