package com.fenraro.app.feature.chat.text

/** What a resolved task link shows: its board, title, priority, column and done/archived state. */
data class TaskLinkMeta(
    val id: String,
    val boardId: String,
    val boardName: String,
    val title: String,
    val priority: String,
    val columnTitle: String,
    val isDone: Boolean,
    val archived: Boolean,
)
