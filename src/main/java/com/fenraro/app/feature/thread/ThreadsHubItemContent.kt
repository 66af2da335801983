/*
 * Draws one thread row of a lazy list from the shared items list and sets openState to the tapped
 * summary; any item at a drawn index must be a ThreadSummary, or the cast fails.
 */
package com.fenraro.app.feature.thread

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class ThreadsHubItemContent(
    private val items: List<Any?>,
    private val openState: MutableState<ThreadSummary?>,
) {
    /** One thread row followed by an inset divider; tapping the row opens that thread. */
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val summary = items[index] as ThreadSummary
        // Remembered with summary as its key, so the click lambda is reused across recompositions
        // and rebuilt only when the row's item changes.
        val onOpen = remember(summary) { { openState.value = summary } }
        ThreadRow(thread = summary, onOpen = onOpen)
        HorizontalDivider(modifier = Modifier.padding(start = 16.dp))
    }
}
