/*
 * Splits ids into chunks of 100, fetches the chunks concurrently in the caller's scope, and pairs
 * each chunk with its map, or with null if that fetch threw.
 */
package com.fenraro.app.feature.chat.text

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

// 100 ids per fetcher call; a failed batch yields a null map for its ids.
internal class FetchTaskBatches(
    private val ids: List<String>,
    private val resolver: TaskLinkResolver,
    private val wid: String,
) : suspend (CoroutineScope) -> List<Pair<List<String>, Map<String, TaskResolveEntry>?>> {
    /**
     * Results keep chunk order, and an empty id list yields an empty list.
     */
    override suspend fun invoke(scope: CoroutineScope): List<Pair<List<String>, Map<String, TaskResolveEntry>?>> = ids
        .chunked(100)
        .map { chunk ->
            scope.async {
                // Catching here keeps one failed chunk from failing awaitAll for the rest.
                chunk to runCatching { resolver.fetcher(wid, chunk) }.getOrNull()
            }
        }
        .awaitAll()
}
