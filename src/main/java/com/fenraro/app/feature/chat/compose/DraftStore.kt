package com.fenraro.app.feature.chat.compose

import com.fenraro.app.core.cache.DiskCache
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Persists the composer's draft per conversation through the disk cache.
 * A blank draft removes the cached entry. [keys] mirrors a persisted index
 * of the conversations that currently have a draft.
 */
class DraftStore(
    private val cache: DiskCache,
    private val scope: () -> String,
) {
    private val _keys = MutableStateFlow<Set<String>>(emptySet())
    private var indexLoaded = false

    /** Guards every read-modify-write of the persisted index. */
    private val indexLock = Mutex()

    /**
     * Conversations that currently have a saved draft, as recorded in the
     * persisted index.
     */
    val keys: StateFlow<Set<String>> = _keys

    /** Of [keys], the conversation drafts — everything except thread drafts. */
    fun conversationIds(keys: Set<String> = _keys.value): Set<String> =
        keys.filterNot { it.startsWith("thread-") }.toSet()

    /** Loads the persisted index into [keys], once per instance. */
    suspend fun loadIndex() = indexLock.withLock { ensureIndex() }

    private suspend fun ensureIndex() {
        if (indexLoaded) return
        // Set before the load so a failed or empty read is not retried; the index then starts
        // empty for this instance.
        indexLoaded = true

        _keys.value = runCatching {
            cache.load(INDEX, scope(), INDEX_CHANNEL, INDEX_KEY)
        }.getOrNull() ?: emptySet()
    }

    /**
     * An empty stored string reads as no draft, the same as a missing entry or a failed load.
     */
    suspend fun load(key: String): String? = runCatching {
        cache.load(String.serializer(), scope(), key, DRAFT)
    }.getOrNull()?.takeIf { it.isNotEmpty() }

    suspend fun save(key: String, text: String) {
        runCatching {
            if (text.isBlank()) cache.remove(scope(), key, DRAFT)
            else cache.save(text, String.serializer(), scope(), key, DRAFT)
        }

        // The draft itself is written outside the lock; only the index read-modify-write is
        // serialized, so concurrent saves of different keys cannot drop each other's index
        // entries.
        indexLock.withLock {
            ensureIndex()
            val updated = if (text.isBlank()) _keys.value - key else _keys.value + key
            // An unchanged set skips both the state update and the index write, so clearing a
            // draft that was never indexed costs no disk write.
            if (updated == _keys.value) return@withLock
            _keys.value = updated
            runCatching {
                cache.save(updated, INDEX, scope(), INDEX_CHANNEL, INDEX_KEY)
            }
        }
    }

    /**
     * A blank text removes both the cached draft and its index entry.
     */
    suspend fun clear(key: String) = save(key, "")

    private companion object {
        const val DRAFT = "draft"

        const val INDEX_CHANNEL = "drafts"
        const val INDEX_KEY = "index"

        val INDEX: KSerializer<Set<String>> = SetSerializer(String.serializer())

    }
}
