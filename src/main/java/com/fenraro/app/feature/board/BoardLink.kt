package com.fenraro.app.feature.board

/** A link to a board (`n0://board/{boardId}`) or to a task on it (`n0://task/{boardId}/{taskId}`). */
data class BoardLink(val boardId: String, val taskId: String? = null) {
    companion object {
        private val BOARD = Regex("^n0://board/([A-Za-z0-9_-]+)/?$")
        private val TASK = Regex("^n0://task/([A-Za-z0-9_-]+)/([A-Za-z0-9_-]+)/?$")

        /** Null for anything that is not a well-formed board or task link. */
        fun parse(uri: String): BoardLink? {
            val text = uri.trim()
            BOARD.matchEntire(text)?.let { return BoardLink(it.groupValues[1]) }
            TASK.matchEntire(text)?.let { return BoardLink(it.groupValues[1], it.groupValues[2]) }
            return null
        }
    }
}
