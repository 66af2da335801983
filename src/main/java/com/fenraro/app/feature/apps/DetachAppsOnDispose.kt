/*
 * Calls the view model's detach when the enclosing disposable effect is disposed.
 */
package com.fenraro.app.feature.apps

import androidx.compose.runtime.DisposableEffectResult

class DetachAppsOnDispose(private val viewModel: AppsViewModel) : DisposableEffectResult {
    override fun dispose() = viewModel.detach()
}
