package com.fenraro.app.feature.huddle

/** One command derived from a PiP control intent. */
sealed interface PipCommand {
    /**
     * Carries the target state, not a toggle, so repeats are idempotent.
     */
    data class SetMicrophone(val enabled: Boolean) : PipCommand
    data class SetCamera(val enabled: Boolean) : PipCommand
    data object Leave : PipCommand

    /** An error message to surface. */
    data class Error(val message: String) : PipCommand

    /** The intent carried no recognizable action. */
    data object Ignore : PipCommand
}
