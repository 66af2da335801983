package com.fenraro.app.feature.chat.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.fenraro.app.feature.registry.FeatureContext

class SearchSearchScreenLambdaInlinedItemsDefaultClosure7x0x1x0x8(
    private val items: List<MessageSearchResult>,
    private val viewModel: SearchViewModel,
    private val context: FeatureContext,
    private val onJump: (String) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        @Suppress("NAME_SHADOWING")
        var changed = changed
        sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
        // Same flag scheme as the quick-search rows: 4 or 2 for scope, 32 or 16 for index.
        if ((changed and 6) == 0) {
            changed = changed or (if (composer.changed(scope)) 4 else 2)
        }
        if ((changed and 48) == 0) {
            changed = changed or (if (composer.changed(index)) 32 else 16)
        }
        if (composer.shouldExecute(
                (changed and 147) != 146,
                changed and 1
            )
        ) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    changed,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            val it = items[index]
            composer.startReplaceGroup(140756846)
            sourceInformation(composer, "C*285@13503L209,285@13419L293:Search.kt#bc6vjo")
            // The channel title is looked up again on every recomposition of the row, not
            // remembered.
            val channel = viewModel.conversationRef(it.message.channelId, context.user.id).title
            @Suppress("UNCHECKED_CAST")
            val open = run {
                sourceInformationMarkerStart(composer, 1805658465, "CC(remember):Search.kt#9igjgp")
                // The handler is rebuilt when onJump, the item, context or view model changes.
                val invalid = composer.changed(onJump) or
                    composer.changed(it) or
                    composer.changedInstance(context) or
                    composer.changedInstance(viewModel)
                val value = composer.rememberedValue()
                if (invalid || value == Composer.Empty) {
                    val value = fun() {
                        // Replies jump to their parent thread message; top-level messages use
                        // their own id.
                        onJump(it.message.parentId ?: it.message.id)
                        // The jump target is set before the conversation opens.
                        context.openConversation(viewModel.conversationRef(it.message.channelId, context.user.id))
                    }
                    composer.updateRememberedValue(value)
                    value
                } else {
                    value
                }
            } as () -> Unit
            sourceInformationMarkerEnd(composer)
            MessageResultRow(it, channel, open, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
