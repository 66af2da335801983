package com.fenraro.app.core.auth

/**
 * A bounded, LRU-evicting cache for media keyed by URL and thumbnail size.
 *
 * [cached] is a synchronous hit check; [load] fetches through [fetch] and
 * memoizes the result. Failures are remembered too, so a broken URL is not
 * fetched again until [failureTtlMs] has passed since its last failure.
 * Thread-safe.
 *
 * [clear] bumps a generation counter and drops all entries and failure
 * markers: fetches started before the clear do not write their results back.
 */
internal class MediaCache<T : Any>(
    private val capacity: Int = 128,
    private val nowMillis: () -> Long = System::currentTimeMillis,
    private val failureTtlMs: Long = 60_000L,
    private val fetch: suspend (url: String, maxPx: Int) -> T?,
) {
  private val lock = Any()

  // LinkedHashMap in access order, evicting the eldest beyond capacity.
  private val entries =
      object : LinkedHashMap<String, T>(16, 0.75f, true) {
        // Runs after each insertion; with access order on, the least recently read or written key
        // is removed once size exceeds capacity.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, T>): Boolean =
            size > capacity
      }

  // Key → time (from nowMillis) of the last failed fetch.
  private val failures = HashMap<String, Long>()

  // Bumped by clear(): fetches starting before it must not write back.
  private var generation = 0L

  /** Returns the cached value for [url]/[maxPx], or null on a cold cache. */
  fun cached(url: String, maxPx: Int): T? = synchronized(lock) { entries[key(url, maxPx)] }

  /**
   * Returns the cached value, fetching (and caching) it on a cold cache; null
   * when the fetch failed or a recent failure is still within [failureTtlMs].
   */
  suspend fun load(url: String, maxPx: Int): T? {
    val k = key(url, maxPx)
    val startGeneration: Long
    synchronized(lock) {
      // This read counts as an access and moves the key to the most-recent end.
      entries[k]?.let {
        return it
      }
      // A recent failure: don't re-fetch until the cooldown has passed.
      failures[k]?.let { failedAt ->
        if (nowMillis() - failedAt < failureTtlMs) return null
      }
      // Captured under the same lock as the miss check, so a clear() after this point is always
      // detected when the result comes back.
      startGeneration = generation
    }
    // Any failure of the fetch other than cancellation degrades to null and is remembered below.
    val result =
        runCatching { fetch(url, maxPx) }
            .onFailure { if (it is kotlin.coroutines.cancellation.CancellationException) throw it }
            .getOrNull()
    // Two loads of the same cold key can both fetch; the later write replaces the earlier one.
    synchronized(lock) {
      // A clear() raced this fetch: drop the result instead of re-populating
      // the new generation's cache.
      if (startGeneration != generation) return null
      // A fetch that returns null is treated like one that throws: it starts the failure cooldown.
      if (result == null) {
        failures[k] = nowMillis()
      } else {
        // A success ends any cooldown, so the next failure is timed from scratch.
        failures.remove(k)
        entries[k] = result
      }
    }
    return result
  }

  /** Drops every entry and failure marker. */
  fun clear() {
    synchronized(lock) {
      generation++
      entries.clear()
      failures.clear()
    }
  }

  /**
   * maxPx comes first because a URL can itself contain '|'; a key of 64 and "a/b" becomes
   * "64|a/b", so each thumbnail size caches separately.
   */
  private fun key(url: String, maxPx: Int) = "$maxPx|$url"
}
