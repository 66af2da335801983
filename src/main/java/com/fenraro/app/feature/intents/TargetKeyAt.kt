package com.fenraro.app.feature.intents

/** Maps a picker row index to the key of the target at that position. */
class TargetKeyAt(
    private val key: (ActionTarget) -> Any,
    private val items: List<ActionTarget>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException if index is outside items, so items must be the list the
     * lazy column was given.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
