package com.fenraro.app.feature.chat

import com.fenraro.app.feature.chat.compose.AttachmentImport

import kotlinx.coroutines.CoroutineScope

import java.io.File

/** Sweeps the outbox files in [dir] that [referenced] does not vouch for. */
internal class SweepOutboxFiles internal constructor(
    private val dir: File,
    private val referenced: Set<String>,
) : suspend (CoroutineScope) -> Int {
    /**
     * Returns the count from AttachmentImport.sweep; any file name missing from referenced is
     * eligible, so an empty set puts every file in dir at risk.
     */
    override suspend fun invoke(scope: CoroutineScope): Int = AttachmentImport.sweep(dir, referenced)
}
