/*
 * Adapts a per-item contentType function to an index-based one by reading items[index] first.
 */
package com.fenraro.app.feature.thread

import kotlin.jvm.internal.Lambda

class ThreadsHubContentTypeFn(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
