package com.fenraro.app.feature.chat.agent

import kotlin.jvm.internal.Lambda

/** Content type de l'item à l'index donné, calculé par [contentType]. */
class SessionsContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : Lambda<Any?>(1), (Int) -> Any? {
    /**
     * Same indexing rule as the key lambda: p1 must be within items' bounds.
     */
    override fun invoke(p1: Int) = contentType.invoke(items[p1])
}
