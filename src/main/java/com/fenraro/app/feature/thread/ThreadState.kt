package com.fenraro.app.feature.thread

import com.fenraro.app.core.model.Message

/** The open thread: its parent, the replies fetched or received live, and load and action errors. */
data class ThreadState(
    val parent: Message? = null,
    val replies: List<Message> = emptyList(),
    val loading: Boolean = false,
    val loadError: String? = null,
    val actionError: String? = null,
)
