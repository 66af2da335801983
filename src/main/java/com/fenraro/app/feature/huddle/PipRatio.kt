package com.fenraro.app.feature.huddle

/**
 * A pip aspect ratio as an app-owned (width, height) pair — mirrors
 * `android.util.Rational` without pulling in `android.util` at the spec seam,
 * so [PipParamsSpec] stays android-free. [value] is the ratio as a float.
 */
data class PipRatio(val width: Int, val height: Int) {
    /**
     * Float division, so 16:9 gives about 1.778 rather than the integer 1; a zero height gives
     * infinity or NaN, not an exception.
     */
    val value: Float get() = width.toFloat() / height
}
