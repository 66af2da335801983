package com.fenraro.app.feature.apps

/** User-facing label + whether the "start" action is offered for this state. */
enum class AppStatus(val wire: String, val label: String) {
    PENDING("pending", "Pending"),
    PULLING("pulling", "Installing"),
    RUNNING("running", "Running"),
    STOPPED("stopped", "Stopped"),
    ERRORED("errored", "Error"),
    DESTROYED("destroyed", "Destroyed"),
    UNKNOWN("unknown", "Unknown");

    val canStart: Boolean get() = this == STOPPED || this == ERRORED

    /** Running or transitional states. */
    val isActive: Boolean get() = this == RUNNING || this == PENDING || this == PULLING

    companion object {
        /**
         * Any wire value not listed here, including a new server state, maps to UNKNOWN, which
         * cannot be started and is not active.
         */
        fun from(raw: String): AppStatus = entries.find { it.wire == raw } ?: UNKNOWN
    }
}
