/*
 * Resets a zoomable view's zoom and pan on double tap. The caller owns the three float states;
 * this handler only writes them, setting zoom back to 1 and both offsets back to 0.
 */
package com.fenraro.app.feature.huddle

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Double-tap resets expanded zoom + pan to the fit defaults. */
internal class ResetZoomOnDoubleTap(
    private val zoom: MutableFloatState,
    private val offsetX: MutableFloatState,
    private val offsetY: MutableFloatState,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // Suspends for as long as the pointer input is active. Only double taps are handled.
        detectTapGestures(
            onDoubleTap = {
                zoom.floatValue = 1f
                offsetX.floatValue = 0f
                offsetY.floatValue = 0f
            },
        )
    }

}
