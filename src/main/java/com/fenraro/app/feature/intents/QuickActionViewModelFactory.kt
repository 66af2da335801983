/*
 * Builds a QuickActionViewModel from the injected actions, request and current-user supplier,
 * whatever modelClass is asked for.
 */
package com.fenraro.app.feature.intents

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/** Creates a [QuickActionViewModel] for one quick-action request. */
class QuickActionViewModelFactory internal constructor(
    private val actions: NzeroActions,
    private val request: QuickAction,
    private val currentUserId: () -> String?,
) : ViewModelProvider.Factory {
    /**
     * The cast is unchecked because create never looks at modelClass and always returns a
     * QuickActionViewModel.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        QuickActionViewModel(actions, request, currentUserId) as T
}
