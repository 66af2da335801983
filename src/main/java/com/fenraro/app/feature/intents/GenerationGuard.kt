package com.fenraro.app.feature.intents

/**
 * Orders a begin/apply pair against an invalidation: work that began before the last
 * [invalidate] is not applied. Apply and invalidate run under one lock, so they never interleave.
 */
class GenerationGuard {
    private val lock = Any()
    private var generation = 0L

    /** The generation current now; pass it to [runIfCurrent]. */
    fun begin(): Long = synchronized(lock) { generation }

    /** Runs [block] only while no [invalidate] happened since [gen] was taken. */
    fun runIfCurrent(gen: Long, block: () -> Unit) {
        synchronized(lock) { if (gen == generation) block() }
    }

    /** Makes every earlier generation stale, then runs [block]. */
    fun invalidate(block: () -> Unit) {
        synchronized(lock) {
            generation++
            block()
        }
    }
}
