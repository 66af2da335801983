package com.fenraro.app.feature.profile

class DevicesScreenDevicesScreenLambdaInlinedItemsDefaultClosure6x0x1x0x2(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Maps a list index to the caller's key for the item at that index.
     */
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
