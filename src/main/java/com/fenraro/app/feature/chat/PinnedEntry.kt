/*
 * Holds one pinned message plus an optional parent message, pinner and pin time.
 */
package com.fenraro.app.feature.chat

import com.fenraro.app.core.model.Message
import com.fenraro.app.core.model.UserBrief
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent snake_case keys decode as null via the defaults.
 */
@Serializable
data class PinnedEntry(
    val message: Message,
    @SerialName("parent_message") val parentMessage: Message? = null,
    @SerialName("pinned_by") val pinnedBy: UserBrief? = null,
    @SerialName("pinned_at") val pinnedAt: String? = null,
)
