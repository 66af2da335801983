/*
 * Maps a strip index to its participant's content type; the index must lie within items.
 */
package com.fenraro.app.feature.huddle

class StripContentTypeAt(
    private val contentType: (CallParticipant) -> Any?,
    private val items: List<CallParticipant>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])

}
