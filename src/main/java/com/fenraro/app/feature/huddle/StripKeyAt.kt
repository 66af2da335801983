/*
 * Maps a strip index to its participant's lazy-list key; the index must be within items.
 */
package com.fenraro.app.feature.huddle

class StripKeyAt(
    private val key: (CallParticipant) -> Any,
    private val items: List<CallParticipant>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])

}
