/*
 * Turns a per-entry key function into an index lookup over the fixed transcript list.
 */
package com.fenraro.app.feature.board

internal class AgentRunKeyLambda(
    private val key: (AgentRunTranscriptEntry) -> Any,
    private val items: List<AgentRunTranscriptEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
