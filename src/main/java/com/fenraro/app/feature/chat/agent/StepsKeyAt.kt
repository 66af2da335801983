package com.fenraro.app.feature.chat.agent

// Maps a list index to the key of the item at that index.
class StepsKeyAt<T>(
    private val key: ((item: T) -> Any),
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * Index must be within items; out of range throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
