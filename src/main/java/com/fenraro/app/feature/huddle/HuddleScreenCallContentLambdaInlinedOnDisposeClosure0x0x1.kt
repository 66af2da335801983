package com.fenraro.app.feature.huddle

import androidx.compose.runtime.DisposableEffectResult

class HuddleScreenCallContentLambdaInlinedOnDisposeClosure0x0x1(
    private val controller: HuddlePipController?,
) : DisposableEffectResult {
    /**
     * Clears stage bounds on dispose; does nothing when no controller is present.
     */
    override fun dispose() {
        controller?.setStageBounds(null)
    }
}
