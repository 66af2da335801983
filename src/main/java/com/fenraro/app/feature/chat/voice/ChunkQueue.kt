package com.fenraro.app.feature.chat.voice

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Ordena por índice los chunks de audio que llegan y los reproduce en orden, uno tras otro.
 * `add` bufferiza y drena lo contiguo; `flush` drena todo lo pendiente saltando los gaps.
 * `reset` reinicia el estado.
 *
 * Un chunk que falta en el MEDIO no congela la cola: tras [gapTimeoutMs] esperando el esperado
 * (o si se acumulan [maxPending]), abandona ese gap y salta al siguiente disponible.
 */
class ChunkQueue(
    private val play: suspend (ByteArray) -> Unit,
    private val nowMs: () -> Long = System::currentTimeMillis,
    private val gapTimeoutMs: Long = 3000,
    private val maxPending: Int = 32,
) {
    private var next = 0
    private var received = 0
    private var waitingSince: Long? = null
    private val pending = sortedMapOf<Int, ByteArray>()
    private val lock = Mutex()

    fun reset() { pending.clear(); next = 0; received = 0; waitingSince = null }
    fun getReceived(): Int = received

    suspend fun add(index: Int, audio: ByteArray) = lock.withLock {
        // Counts every call, including duplicates and late chunks discarded below.
        received++
        if (index < next) return@withLock  // ya pasó: se descarta, no se reproduce fuera de orden
        // A duplicate index still pending overwrites the earlier audio.
        pending[index] = audio
        drain()
        // Quedó un gap (falta next). Si lleva trabado más de la ventana o acumulamos demasiados
        // chunks válidos esperando, abandonamos el gap yendo al próximo disponible.
        if (pending.isNotEmpty()) {
            // The stall clock starts on the first add that leaves a gap and persists across later
            // adds until progress.
            val since = waitingSince ?: nowMs().also { waitingSince = it }
            if (nowMs() - since >= gapTimeoutMs || pending.size >= maxPending) {
                // Skipping jumps to the smallest buffered index; indices between are lost and
                // later arrivals below next are dropped.
                next = pending.firstKey()
                drain()
            }
        }
    }

    /** Reproduce todo lo pendiente en orden, saltando los gaps. */
    suspend fun flush() = lock.withLock {
        while (pending.isNotEmpty()) { next = pending.firstKey(); drain() }
    }

    private suspend fun drain() {
        // Clearing waitingSince on each played chunk restarts the gap window from the last
        // progress, not the first stall.
        while (true) { val m = pending.remove(next) ?: break; next++; waitingSince = null; play(m) }
        if (pending.isEmpty()) waitingSince = null
    }
}
