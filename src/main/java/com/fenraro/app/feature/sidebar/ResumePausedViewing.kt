/*
 * When its Compose effect is disposed, asks the view model to resume viewing the paused id, if
 * any.
 */
package com.fenraro.app.feature.sidebar

import androidx.compose.runtime.DisposableEffectResult

class ResumePausedViewing(
    private val paused: String?,
    private val vm: ChannelListViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        paused?.let { vm.resumeViewing(it) }
    }
}
