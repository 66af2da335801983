package com.fenraro.app.feature.huddle

/** A control rendered in the in-canvas PiP. */
data class PipButton(val action: PipAction, val title: String, val active: Boolean)
