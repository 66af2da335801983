package com.fenraro.app.feature.chat

/**
 * Always returns null, whatever item it receives.
 */
object ChannelInfoChannelInfoScreenLambdaInlinedItemsDefaultClosure18x0x2x0x1 : (Any?) -> Any? { override fun invoke(o: Any?): Any? = null }
