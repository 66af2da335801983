/*
 * DisposableEffect result that sets the controller's stage bounds to null on dispose, when a
 * controller exists.
 */
package com.fenraro.app.feature.huddle

import androidx.compose.runtime.DisposableEffectResult

class ClearStageBounds(
    private val controller: HuddlePipController?,
) : DisposableEffectResult {
    override fun dispose() {
        controller?.setStageBounds(null)
    }
}
