/*
 * Turns a lazy-list index into a key by applying the key function to the workspace at that index.
 */
package com.fenraro.app.feature.workspace

import com.fenraro.app.core.model.Workspace

class SwitcherItemKey(
    private val key: Function1<Workspace, Any>,
    private val items: List<Workspace>,
): Function1<Int, Any> {
    override fun invoke(p1: Int): Any =
        key(items[p1])
}
