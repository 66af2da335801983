package com.fenraro.app.feature.chat.agent

import kotlin.jvm.internal.Lambda

/** Clé de l'item à l'index donné, calculée par [key]. */
class SessionsKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : Lambda<Any?>(1), (Int) -> Any? {
    /**
     * p1 must be a valid index into items, or the list lookup throws.
     */
    override fun invoke(p1: Int) = key.invoke(items[p1])
}
