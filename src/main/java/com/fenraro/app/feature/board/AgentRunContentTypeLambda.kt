/*
 * Adapts a per-entry content-type function into an index lookup over a fixed transcript list.
 */
package com.fenraro.app.feature.board

internal class AgentRunContentTypeLambda(
    private val contentType: (AgentRunTranscriptEntry?) -> Any?,
    private val items: List<AgentRunTranscriptEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
