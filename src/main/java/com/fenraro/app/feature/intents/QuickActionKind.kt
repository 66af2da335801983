package com.fenraro.app.feature.intents

/**
 * The five `com.fenraro.app.action.*` actions a quick action can be started with, each with its
 * title and the verb of its run button.
 */
enum class QuickActionKind(val action: String, val title: String, val verb: String) {
    SEND_MESSAGE("com.fenraro.app.action.SEND_MESSAGE", "Send message", "Send"),
    SEND_DM("com.fenraro.app.action.SEND_DM", "Send direct message", "Send"),
    ASK_AGENT("com.fenraro.app.action.ASK_AGENT", "Ask agent", "Ask"),
    SET_STATUS("com.fenraro.app.action.SET_STATUS", "Set status", "Set status"),
    RUN_ROUTINE("com.fenraro.app.action.RUN_ROUTINE", "Run routine", "Run");

    /**
     * Only RUN_ROUTINE runs without text; adding a kind makes it take text unless excluded here.
     */
    val takesText: Boolean get() = this != RUN_ROUTINE

    companion object {
        /**
         * Returns null for a null or unknown action rather than throwing, so callers must handle
         * an unrecognised intent.
         */
        fun fromAction(action: String?): QuickActionKind? = entries.firstOrNull { it.action == action }
    }
}
