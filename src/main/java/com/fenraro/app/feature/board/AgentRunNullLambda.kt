/*
 * Returns null for any argument and ignores its input.
 */
package com.fenraro.app.feature.board

internal object AgentRunNullLambda : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
