package com.fenraro.app.feature.huddle

/**
 * An app-owned, android-free rectangle mirroring `android.graphics.Rect` so
 * [PipParamsSpec] stays a pure data model.
 * [width]/[height] are the derived dims; [isEmpty] is the
 * zero-dimension check.
 */
data class PipRect(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    /**
     * Derived on each read with no normalizing, so a rect with right < left yields a negative
     * width.
     */
    val width: Int get() = right - left
    val height: Int get() = bottom - top

    /** True for a zero-area rect (`width <= 0 || height <= 0`). */
    val isEmpty: Boolean get() = width <= 0 || height <= 0
}
