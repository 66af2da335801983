/*
 * Maps each list index to the key computed from its item.
 */
package com.fenraro.app.feature.profile

class DeviceItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
