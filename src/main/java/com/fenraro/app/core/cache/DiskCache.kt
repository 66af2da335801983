package com.fenraro.app.core.cache

import com.fenraro.app.core.network.nzeroJson
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer

/**
 * On-disk JSON cache. Entries live under a scope directory keyed by a hash of
 * (scope, channel), so different scopes never read each other's data.
 *
 * All disk work runs on [io], and saves publish via a temp-file rename so a
 * reader never sees a partially written file.
 */
class DiskCache(
    private val root: File,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * Wipe generation, baked into every scope tag. Bumped at the start of
     * each wipe. A write carrying a tag handed out before the bump no longer
     * matches the current generation, so [save] refuses it — wiped data can
     * never be resurrected by a write that was already in flight.
     */
    @Volatile var generation: Long = 0
        private set

    /** Tag a scope with the live generation. */
    fun tag(scope: String): String = "$scope$TAG_SEPARATOR$generation"

    suspend fun <T> load(serializer: KSerializer<T>, scope: String, channel: String, key: String): T? =
        withContext(io) {
            val file = file(scope, channel, key)
            if (!file.exists()) return@withContext null
            // An unreadable snapshot simply reads as a miss.
            runCatching { nzeroJson.decodeFromString(serializer, file.readText()) }.getOrNull()
        }

    suspend fun <T> save(value: T, serializer: KSerializer<T>, scope: String, channel: String, key: String) =
        withContext(io) {
            val file = file(scope, channel, key)
            // Encode OUTSIDE the lock — generation is monotonic, so if the
            // generation still matches after encoding it matched before too.
            val body = nzeroJson.encodeToString(serializer, value)
            synchronized(writeLock) {
                // Generation re-checked under the write lock: generation only
                // advances inside this same lock, so a wipe either completed
                // before us (mismatch — drop the write) or runs strictly after
                // us (our completed file is wiped too).
                if (!isWritable(scope)) return@withContext
                file.parentFile?.mkdirs()
                // The temp file sits in the same directory as the target, so the rename stays
                // within one directory.
                val tmp = File(file.parentFile, file.name + ".tmp")
                tmp.writeText(body)
                // renameTo returns false instead of throwing; on failure the target is deleted and
                // the rename retried once, and the second result is ignored.
                if (!tmp.renameTo(file)) {
                    // Rename-over failed; delete the target and rename again.
                    file.delete()
                    tmp.renameTo(file)
                }
            }
        }

    suspend fun remove(scope: String, channel: String, key: String): Unit = withContext(io) {
        // Removal takes no lock and checks no generation, so it works on tagged and untagged
        // scopes alike.
        file(scope, channel, key).delete()
    }

    suspend fun clearAll(): Unit = withContext(io) {
        // generation bump + directory erase are one atomic step under the
        // lock: the moment it releases, no scope tag handed out earlier
        // still matches, and the directory is already gone.
        synchronized(writeLock) {
            generation++
            root.deleteRecursively()
        }
    }

    private fun isWritable(scope: String): Boolean {
        // lastIndexOf lets the scope itself contain '@'; only the final segment is read as the
        // generation.
        val pivot = scope.lastIndexOf(TAG_SEPARATOR)
        if (pivot < 0) return true // untagged scope: no generation to check
        // A tagged scope whose suffix is not a number is refused rather than written untagged.
        val written = scope.substring(pivot + 1).toLongOrNull() ?: return false
        return written == generation
    }

    private fun file(scope: String, channel: String, key: String): File {
        // Keys are limited to letters, digits, '-' and '_', so a key cannot add path separators or
        // "..", and an empty key is rejected with IllegalArgumentException.
        require(key.isNotEmpty() && key.all { it.isLetterOrDigit() || it == '-' || it == '_' }) {
            "bad cache key"
        }
        // A tagged scope addresses the same directory as the untagged one:
        // the tag never forks the cache, it only guards the write path.
        val base = scope.substringBeforeLast(TAG_SEPARATOR)
        // The directory name is scope(base, channel), so the tag's "@generation" suffix never
        // reaches the path; a key like "abc" maps to <hash>/abc.json.
        return File(File(root, scope(base, channel)), "$key.json")
    }

    /**
     * Serializes the generation check AND the publish rename against the
     * wipe: a wipe can't interleave between "is this tag current?" and the
     * rename that would resurrect its data.
     */
    private val writeLock = Any()

    companion object {
        const val REVOKED = "revoked"

        private const val TAG_SEPARATOR = '@'

        /** Scope directory name: hex SHA-256 of "server|user". */
        fun scope(server: String, user: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
                .digest("$server|$user".toByteArray())
            // Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character
            // name.
            return digest.joinToString("") { "%02x".format(it) }
        }
    }
}
