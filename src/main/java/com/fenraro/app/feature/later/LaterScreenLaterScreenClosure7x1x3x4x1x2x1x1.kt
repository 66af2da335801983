package com.fenraro.app.feature.later

import com.fenraro.app.feature.registry.FeatureContext
import com.fenraro.app.feature.sidebar.ConversationRef

internal class LaterScreenLaterScreenClosure7x1x3x4x1x2x1x1(
    private val context: FeatureContext,
    private val item: SavedItem,
) : () -> Unit {
    override fun invoke() {
        // A missing channel name becomes an empty string, so the reference always gets a non-null
        // name.
        context.openConversation(
            ConversationRef(
                item.channelId,
                item.channelName ?: "",
                item.isDirect,
            ),
        )
    }
}
