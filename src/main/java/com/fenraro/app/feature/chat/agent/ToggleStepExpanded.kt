package com.fenraro.app.feature.chat.agent

import androidx.compose.runtime.MutableState

// Toggles whether the given step is in the set of expanded step keys.
internal class ToggleStepExpanded(
    private val step: AgentStep,
    private val expanded: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        val contains = step.key in expanded.value
        // Assigning a new set rather than mutating in place changes the state value, so readers of
        // the MutableState see the update; a second call restores the original set.
        expanded.value =
            if (contains) expanded.value - step.key else expanded.value + step.key
    }
}
