/*
 * An exception whose message is shown to the user, with companion shortcuts for the not-logged-in,
 * missing-workspace and agent-timeout cases.
 */
package com.fenraro.app.feature.intents

class ActionException(message: String) : Exception(message) {
    companion object {
        /**
         * A getter, so each access builds a fresh exception with its own stack trace instead of
         * sharing one instance.
         */
        val notAuthenticated get() = ActionException("Please open nzero and log in first.")
        val noWorkspace get() = ActionException("No workspace found. Open nzero to set up your workspace.")
        val agentTimeout get() = ActionException("The agent took too long to respond. Try again later.")
    }
}
