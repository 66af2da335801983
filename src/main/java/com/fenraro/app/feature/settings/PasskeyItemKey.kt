/*
 * Turns a per-credential key function into a lookup by index over the held list.
 */
package com.fenraro.app.feature.settings

class PasskeyItemKey(
    private val key: (PasskeyCredential) -> Any?,
    private val items: List<PasskeyCredential>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
