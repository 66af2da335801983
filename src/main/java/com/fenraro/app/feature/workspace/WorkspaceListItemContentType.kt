/*
 * Turns a lazy-list index into a content type by applying contentType to the workspace at that
 * index.
 */
package com.fenraro.app.feature.workspace

import com.fenraro.app.core.model.Workspace

class WorkspaceListItemContentType(
    private val contentType: Function1<Workspace, Any?>,
    private val items: List<Workspace>,
): Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? =
        contentType(items[p1])
}
