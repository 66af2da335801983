/*
 * A key function that always returns null for any item.
 */
package com.fenraro.app.feature.thread

import kotlin.jvm.internal.Lambda

object ThreadsHubNoKeyFn : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
