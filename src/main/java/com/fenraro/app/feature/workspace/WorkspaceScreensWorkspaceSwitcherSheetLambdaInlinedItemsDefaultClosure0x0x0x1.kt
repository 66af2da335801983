package com.fenraro.app.feature.workspace

/**
 * Default content type for switcher items; null keeps all rows in one reuse group.
 */
object WorkspaceScreensWorkspaceSwitcherSheetLambdaInlinedItemsDefaultClosure0x0x0x1 : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
