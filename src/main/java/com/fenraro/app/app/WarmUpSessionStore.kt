/*
 * Adapts the encrypted session store's warm-up into a suspend function that is invoked with a
 * coroutine scope.
 */
package com.fenraro.app.app

import com.fenraro.app.core.auth.EncryptedSessionStore
import kotlinx.coroutines.CoroutineScope

/** warms up the encrypted session store. */
internal class WarmUpSessionStore(
    private val store: EncryptedSessionStore,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        store.warmUp()
    }
}
