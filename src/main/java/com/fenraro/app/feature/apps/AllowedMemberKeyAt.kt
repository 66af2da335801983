/*
 * Turns a list index into the key computed for that item.
 */
package com.fenraro.app.feature.apps

class AllowedMemberKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
