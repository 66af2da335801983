/*
 * Calls closeAccess only when the suspending saveAccess returns true.
 */
package com.fenraro.app.feature.apps

internal class SaveAccessFromButton : suspend (AppsViewModel) -> Unit {
  override suspend fun invoke(model: AppsViewModel) {
    if (model.saveAccess()) model.closeAccess()
  }
}
