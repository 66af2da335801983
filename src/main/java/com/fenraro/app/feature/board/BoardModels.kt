package com.fenraro.app.feature.board

import java.time.Instant

/** Default swatch for board columns. */
internal const val DEFAULT_COLUMN_COLOR = "#6366f1"

/**
 * Stable timeline order: by creation time (unparseable dates last), then by id.
 */
internal fun List<BoardTaskComment>.chronological(): List<BoardTaskComment> =
    sortedWith(
        compareBy(
            { comment -> BoardDates.parse(comment.created) ?: Instant.MAX },
            { comment -> comment.id },
        ),
    )
