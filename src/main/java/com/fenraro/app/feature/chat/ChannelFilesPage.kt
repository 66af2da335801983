package com.fenraro.app.feature.chat

import com.fenraro.app.feature.chat.media.NzeroFile
import kotlinx.serialization.Serializable

/**
 * One page of channel files in a flat
 * `{ data, meta: { total, offset, limit } }` envelope.
 */
@Serializable
data class ChannelFilesPage(
    val data: List<NzeroFile> = emptyList(),
    val meta: Meta = Meta(),
) {
    /**
     * Every field defaults to 0, so a response missing meta or any of its keys still parses.
     */
    @Serializable
    data class Meta(
        val total: Int = 0,
        val offset: Int = 0,
        val limit: Int = 0,
    )
}
