/*
 * A Compose effect result that calls the sidebar view model's detach when the effect leaves the
 * composition.
 */
package com.fenraro.app.feature.shell

import androidx.compose.runtime.DisposableEffectResult
import com.fenraro.app.feature.sidebar.ChannelListViewModel

private class ChannelDetachEffect(
    private val vm: ChannelListViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        vm.detach()
    }
}
