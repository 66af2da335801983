package com.fenraro.app.feature.huddle

/** How the host should bring the full UI back after a PiP ends. */
enum class PipExit {
    /**
     * EXPANDED means the user reopened the full UI; DISMISSED means the PiP was closed.
     */
    EXPANDED,
    DISMISSED,
}
