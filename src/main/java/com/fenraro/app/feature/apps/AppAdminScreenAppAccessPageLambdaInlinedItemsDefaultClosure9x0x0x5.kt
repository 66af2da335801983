package com.fenraro.app.feature.apps

/**
 * Default content type: null for every item means all rows share one type.
 */
object AppAdminScreenAppAccessPageLambdaInlinedItemsDefaultClosure9x0x0x5 : (Any?) -> Nothing? {
  override fun invoke(p1: Any?): Nothing? = null
}
