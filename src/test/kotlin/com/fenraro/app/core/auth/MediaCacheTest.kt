/*
 * Checks that MediaCache drops a load whose caller is cancelled mid-fetch. The fake fetcher hangs
 * on its first call and returns the URL on later calls, so the second load returns only if it
 * starts a new fetch rather than waiting on the cancelled one.
 */
package com.fenraro.app.core.auth

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class MediaCacheTest {
    @Test
    fun aLoadCancelledWhileFetchingLeavesTheUrlLoadable() = runBlocking {
        val fetching = CompletableDeferred<Unit>()
        var fetches = 0
        val cache = MediaCache<String> { url, _ -> if (fetches++ == 0) { fetching.complete(Unit); awaitCancellation() } else url }
        // The view that asked scrolls away mid-fetch.
        val first = launch { cache.load("https://host/a.png", 64) }
        // Cancel only once the fetch is under way.
        fetching.await()
        first.cancelAndJoin()
        assertEquals("https://host/a.png", cache.load("https://host/a.png", 64))
    }
}
