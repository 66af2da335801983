package com.fenraro.app.feature.board

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** A priority chip's label: its glyph and name. */
class PriorityChipLabel(
    private val priority: TaskPriority,
) {
    @Composable
    operator fun invoke() {
        // The glyph, one space, then the label, with nothing else added.
        Text("${priority.glyph} ${priority.label}")
    }
}
