package com.fenraro.app.feature.sidebar

import kotlin.jvm.internal.Lambda

/**
 * Maps a lazy-list index to the key of the item at that position.
 */
internal class PrivateChannelItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * A repeated key across items makes the lazy list throw.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
