package com.fenraro.app.feature.chat.search

import kotlinx.serialization.Serializable

/** One quick-find hit: a channel, a DM, a person or an agent ([type] is `channel`, `dm`, `user` or `agent`). */
@Serializable
data class QuickSearchItem(
    val id: String,
    val type: String,
    val name: String = "",
)
