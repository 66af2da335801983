/*
 * Wraps a suspend block with a ConnectorsViewModel receiver so coroutine builders can run it
 * against that model.
 */
package com.fenraro.app.feature.connectors

import kotlinx.coroutines.CoroutineScope

internal class RunWithConnectorsViewModel(
    private val block: suspend ConnectorsViewModel.() -> Unit,
    private val model: ConnectorsViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        model.block()
    }
}
