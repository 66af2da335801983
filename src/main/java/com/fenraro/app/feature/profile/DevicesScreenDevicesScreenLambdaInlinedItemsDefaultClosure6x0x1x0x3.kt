package com.fenraro.app.feature.profile

class DevicesScreenDevicesScreenLambdaInlinedItemsDefaultClosure6x0x1x0x3(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Maps a list index to the content type of the item at that index.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
