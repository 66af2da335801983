package com.fenraro.app.feature.chat.agent

class AgentSheetsConnectorsContentLambdaInlinedItemsDefaultClosure1x0x7(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Maps a list index to its item's content type, so indices must stay within the bounds of
     * items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
