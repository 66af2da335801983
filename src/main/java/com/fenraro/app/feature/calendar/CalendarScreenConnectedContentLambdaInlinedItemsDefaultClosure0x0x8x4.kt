package com.fenraro.app.feature.calendar

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import java.time.ZoneId

/** Lazy list item content that shows an event row with the flag set to false. */
class CalendarScreenConnectedContentLambdaInlinedItemsDefaultClosure0x0x8x4(
    private val items: List<CalendarEvent>,
    private val zone: ZoneId,
    private val onJoin: (CalendarEvent) -> Unit,
    private val onOpen: (CalendarEvent) -> Unit,
): Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
        var dirty = changed
        if (changed and 6 == 0) {
            dirty = changed or if (composer.changed(scope)) 4 else 2
        }
        if (changed and 48 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Runs only if scope or index changed, or recomposition is forced; otherwise the whole
        // group is skipped.
        if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            val event = items[index]
            // A distinct group key from the true-flag item body keeps the two bodies' slot state
            // apart.
            composer.startReplaceGroup(-1736534268)
            sourceInformation(composer, "C*290@13796L70:CalendarScreen.kt#8qc5ko")
            // Same call as the other item body except the flag is false; 384 still marks that
            // constant as static.
            EventRow(event,
                zone,
                false,
                onJoin,
                onOpen,
                composer,
                384,
                0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
