/*
 * Identifies a channel, board or task target; a task's board may be null.
 */
package com.fenraro.app.feature.chat.text

sealed interface ArtifactTarget {
    data class Channel(val channelId: String) : ArtifactTarget

    data class Board(val boardId: String) : ArtifactTarget

    data class Task(val boardId: String?, val taskId: String) : ArtifactTarget
}
