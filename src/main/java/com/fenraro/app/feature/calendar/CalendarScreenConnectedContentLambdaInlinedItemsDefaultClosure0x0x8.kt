package com.fenraro.app.feature.calendar

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import java.time.ZoneId

/** Lazy list item content that shows an event row with the flag set to true. */
class CalendarScreenConnectedContentLambdaInlinedItemsDefaultClosure0x0x8(
    private val items: List<CalendarEvent>,
    private val zone: ZoneId,
    private val onJoin: (CalendarEvent) -> Unit,
    private val onOpen: (CalendarEvent) -> Unit,
): Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
        var dirty = changed
        // When the caller has not settled the scope bits, compare the scope here: 4 marks it
        // changed, 2 unchanged.
        if (changed and 6 == 0) {
            dirty = changed or if (composer.changed(scope)) 4 else 2
        }
        // Same for the index, in the next bit pair: 32 marks it changed, 16 unchanged.
        if (changed and 48 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Skip only when scope and index are both known unchanged (146 = bits 2 and 16) and no
        // forced recomposition applies.
        if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            val event = items[index]
            // The group key must differ from the one used by the other event list so the two item
            // bodies never share slot state.
            composer.startReplaceGroup(-348089661)
            sourceInformation(composer, "C*257@11932L69:CalendarScreen.kt#8qc5ko")
            // The third argument is true here; 384 tells EventRow that this constant is static
            // (bits 128 and 256 for the third parameter).
            EventRow(event,
                zone,
                true,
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
