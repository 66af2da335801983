/*
 * A shared function object that returns null for any item it receives.
 */
package com.fenraro.app.feature.board

internal object ArchivedTasksNullLambda : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
