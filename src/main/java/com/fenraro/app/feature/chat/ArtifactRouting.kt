package com.fenraro.app.feature.chat

import com.fenraro.app.feature.board.BoardLink
import com.fenraro.app.feature.board.BoardLinkRequests
import com.fenraro.app.feature.chat.text.ArtifactTarget
import com.fenraro.app.feature.chat.text.TaskLinkState

/**
 * Pure tap→route mapping for the Chat app's **in-message artifact links**.
 *
 * Resolves what an inline artifact should do when the member taps it:
 *  - a channel link selects the channel;
 *  - a board link opens the board, unless the member is a guest;
 *  - a task link opens its board + task when a board can be determined, and gets the typed
 *    "don't have access" message for guests or an inaccessible task;
 *  - anything that can't be parsed into a [BoardLink] fails closed to a notice.
 */
object ArtifactRouting {

    /**
     * These texts are returned as notice strings to the caller, so changing them changes what
     * members see.
     */
    const val CANT_OPEN: String = "That task couldn’t be opened."
    const val NO_ACCESS: String = "You don’t have access to this task."
    const val NO_BOARDS: String = "Boards aren’t available here."

    /**
     * What tapping [target] should do. [taskState] is the task's resolved existence state — only
     * consulted for [ArtifactTarget.Task]. [isGuest] keeps guests from opening any board.
     */
    fun route(
        target: ArtifactTarget,
        taskState: TaskLinkState?,
        isGuest: Boolean,
    ): ArtifactRoute = when (target) {
        is ArtifactTarget.Channel -> ArtifactRoute.Channel(target.channelId)
        is ArtifactTarget.Board ->
            if (isGuest) {
                // Guests are refused before any parsing, so they get NO_BOARDS even for an
                // unparsable id.
                ArtifactRoute.Notice(NO_BOARDS)
            } else {
                // An unparsable id fails closed to a notice rather than navigating.
                val link = BoardLink.parse("n0://board/${target.boardId}")
                if (link != null) ArtifactRoute.Board(link) else ArtifactRoute.Notice(CANT_OPEN)
            }
        is ArtifactTarget.Task ->
            if (!isGuest && taskState != TaskLinkState.Inaccessible) {
                // Prefer the board from the resolved metadata, falling back to the link's own.
                val boardId = (taskState as? TaskLinkState.Resolved)?.meta?.boardId ?: target.boardId
                // A null boardId skips parsing entirely and falls through to the CANT_OPEN notice.
                val link = boardId?.let { BoardLink.parse("n0://task/$it/${target.taskId}") }
                if (link != null) ArtifactRoute.Board(link) else ArtifactRoute.Notice(CANT_OPEN)
            } else {
                // Guests and inaccessible tasks get the same message, while a parse failure gets
                // CANT_OPEN.
                ArtifactRoute.Notice(NO_ACCESS)
            }
    }

    /**
     * Publish the [BoardLinkRequests] entry for [link] and open the Board page via [openFeature].
     * If navigation didn't happen, the publish is taken back so it never lingers for the next
     * visit. Returns null on success, or a notice when navigation didn't happen.
     */
    fun openBoard(link: BoardLink, openFeature: (String) -> Boolean): String? {
        BoardLinkRequests.request(link)
        // openFeature runs after the request is published, so the Board page can pick it up when
        // it opens; a false return means no navigation happened.
        if (openFeature("board")) return null
        // Reverting the publish keeps a later, unrelated Board visit from opening this link.
        BoardLinkRequests.consume() // no open → don't leave a stale request behind
        return NO_BOARDS
    }
}
