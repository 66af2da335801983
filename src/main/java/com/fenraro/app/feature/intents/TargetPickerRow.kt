/*
 * Draws one target-picker row as a ChoiceRow that shows as selected when its id matches
 * selectedId, and forwards taps to vm.select.
 */
package com.fenraro.app.feature.intents

import android.annotation.SuppressLint
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/** Renders one picker row; tapping it selects that target. */
class TargetPickerRow(
    private val items: List<ActionTarget>,
    private val vm: QuickActionViewModel,
    private val state: State<QuickActionState>,
) {
    @SuppressLint("ComposableNaming")
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val item = items[index]
        // Reading state.value here makes the row recompose on each selection change, while the
        // remembered click lambda stays the same for as long as vm and item are unchanged.
        ChoiceRow(
            title = item.title,
            subtitle = item.subtitle,
            selected = state.value.selectedId == item.id,
            onClick = remember(vm, item) { { vm.select(item.id) } },
        )
    }
}
