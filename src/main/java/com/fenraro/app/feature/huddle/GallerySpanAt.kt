/*
 * Turns a per-participant span function into the grid's index-based span lambda. It looks up the
 * participant at the index and passes the span scope through unchanged.
 */
package com.fenraro.app.feature.huddle

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class GallerySpanAt(
    private val span: (LazyGridItemSpanScope, CallParticipant) -> GridItemSpan,
    private val items: List<CallParticipant>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {

    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])

}
