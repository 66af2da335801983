package com.fenraro.app.feature.chat.agent

import kotlin.jvm.internal.Lambda

/** contentType par défaut de `items` : toujours null. */
object SessionsNoContentType : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    /**
     * Ignores its argument and returns null for every item.
     */
    override fun invoke(p1: Any?) = null
}
