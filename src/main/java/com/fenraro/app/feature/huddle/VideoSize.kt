package com.fenraro.app.feature.huddle

/** Intrinsic size of a video track, in pixels. */
data class VideoSize(val width: Int, val height: Int)
