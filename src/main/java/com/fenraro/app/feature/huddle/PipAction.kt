package com.fenraro.app.feature.huddle

/** Which in-canvas control a PiP button intent represents. Each is a distinct
 *  intent action string. */
enum class PipAction(val intentAction: String) {
    MIC("com.fenraro.app.huddle.pip.MIC"),
    CAMERA("com.fenraro.app.huddle.pip.CAMERA"),
    HANG_UP("com.fenraro.app.huddle.pip.HANG_UP");

    companion object {
        /**
         * A null or unknown action returns null, never throws.
         */
        fun fromIntent(action: String?): PipAction? = entries.firstOrNull { it.intentAction == action }
    }
}
