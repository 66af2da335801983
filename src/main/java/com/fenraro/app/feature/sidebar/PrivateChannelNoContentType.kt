package com.fenraro.app.feature.sidebar

import kotlin.jvm.internal.Lambda

/**
 * Default content type for lazy-list items: none.
 */
internal object PrivateChannelNoContentType : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    /**
     * A null for every item puts all rows in one pool.
     */
    override fun invoke(value: Any?): Nothing? = null
}
