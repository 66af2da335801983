/*
 * Turns an index into an item key by applying key to items[index].
 */
package com.fenraro.app.feature.thread

import kotlin.jvm.internal.Lambda

class ThreadsHubKeyFn(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any = key(items[index])
}
