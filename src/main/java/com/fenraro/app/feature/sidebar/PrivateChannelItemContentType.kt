package com.fenraro.app.feature.sidebar

import kotlin.jvm.internal.Lambda

/**
 * Maps a lazy-list index to the content type of the item at that position.
 */
internal class PrivateChannelItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * contentType receives the item, and an out-of-range index throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
