/*
 * Zero-argument callback that opens the conversation a saved item points to, through the feature
 * context.
 */
package com.fenraro.app.feature.later

import com.fenraro.app.feature.registry.FeatureContext
import com.fenraro.app.feature.sidebar.ConversationRef

internal class OpenSavedItemConversation(
    private val context: FeatureContext,
    private val item: SavedItem,
) : () -> Unit {
    override fun invoke() {
        // A null channel name is passed on as an empty string; the channel id and direct flag pass
        // through unchanged.
        context.openConversation(
            ConversationRef(
                item.channelId,
                item.channelName ?: "",
                item.isDirect,
            ),
        )
    }
}
