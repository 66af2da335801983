package com.fenraro.app.feature.chat

/**
 * Maps an index to the key of the item at that position.
 */
class ChannelInfoChannelInfoScreenLambdaInlinedItemsDefaultClosure18x0x2x0x2(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
	/**
	 * An index outside items throws IndexOutOfBoundsException.
	 */
	override fun invoke(i: Int): Any? = key(items[i])
}
