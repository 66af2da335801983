package com.fenraro.app.core.auth

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.util.Log
import com.fenraro.app.core.network.nzeroJson
import java.io.IOException
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class EncryptedSessionStore(
    private val factory: SecurePrefsFactory,
    private val isMainThread: () -> Boolean = { Looper.myLooper() == Looper.getMainLooper() && Looper.myLooper() != null },
) : SessionStore {

    constructor(context: Context) : this(KeystorePrefsFactory(context.applicationContext))

    @Volatile private var opened: SharedPreferences? = null
    private val lock = Any()

    private val _invalidated = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    override val invalidated: Flow<Unit> = _invalidated.asSharedFlow()

    private fun getPrefs(): SharedPreferences {
        // Double-checked locking on a local val — the fast path after warm-up.
        return opened ?: synchronized(lock) {
            opened ?: open().also { opened = it }
        }
    }

    /** Build the store ahead of first use. Idempotent; a no-op once open.
     *  Call from a background coroutine.
     */
    fun warmUp() {
        getPrefs()
    }

    private fun open(): SharedPreferences = try {
        factory.create()
    } catch (e: Exception) {
        recreate(e).also { _invalidated.tryEmit(Unit) }
    }

    /**
     * Wipe and rebuild after a storage failure. Wiping keeps the store usable as an
     * empty one instead of leaving create() failing on every call.
     */
    private fun recreate(cause: Exception): SharedPreferences {
        Log.w(TAG, "Session store unusable; resetting", cause)
        runCatching { factory.reset() }
        return factory.create()
    }

    /** Reset under the init lock, so two threads racing on a failure can't both
     *  recreate and clobber each other. */
    private fun resetNow(cause: Exception) {
        synchronized(lock) { opened = recreate(cause) }
    }

    /** Self-healing read: a storage failure resets the store and returns null. */
    private fun read(key: String): String? = try {
        getPrefs().getString(key, null)
    } catch (e: Exception) {
        resetNow(e)
        _invalidated.tryEmit(Unit)
        null
    }

    /**
     * Self-healing write, and the single place every store mutation goes through. On a
     * failure it resets the store, retries the edit once on the fresh store, and emits
     * [invalidated]. How the edit is persisted depends on the calling thread; see [persist].
     */
    private fun write(block: (SharedPreferences.Editor) -> Unit) {
        try {
            val editor = getPrefs().edit()
            block(editor)
            persist(editor)
        } catch (e: Exception) {
            resetNow(e)
            try {
                val editor = getPrefs().edit()
                block(editor)
                persist(editor)
            } catch (retry: Exception) {
                Log.w(TAG, "Session store write failed after reset", retry)
            }
            _invalidated.tryEmit(Unit)
        }
    }

    /** Synchronously commit off the main thread (throwing if the commit fails), but
     *  apply() on the main thread. */
    @Throws(IOException::class)
    private fun persist(editor: SharedPreferences.Editor) {
        if (isMainThread()) {
            editor.apply()
        } else if (!editor.commit()) {
            throw IOException("Session store commit failed")
        }
    }

    /**
     * Synchronous, *non-throwing* presence check. It only consults an already opened
     * store and returns false when the store isn't open yet or the read fails, so it
     * never opens or resets the store the way [accessToken] can.
     */
    override fun hasAccessToken(): Boolean = try {
        opened?.getString(KEY_ACCESS, null) != null
    } catch (_: Exception) {
        false
    }

    override var accessToken: String?
        get() = read(KEY_ACCESS)
        set(value) = put(KEY_ACCESS, value)

    override var refreshToken: String?
        get() = read(KEY_REFRESH)
        set(value) = put(KEY_REFRESH, value)

    override var matrixCredentials: MatrixCredentials?
        get() = read(KEY_MATRIX)?.let { runCatching { nzeroJson.decodeFromString<MatrixCredentials>(it) }.getOrNull() }
        set(value) = put(KEY_MATRIX, value?.let { nzeroJson.encodeToString(it) })

    override var cachedUser: User?
        get() = read(KEY_USER)?.let { runCatching { nzeroJson.decodeFromString<User>(it) }.getOrNull() }
        set(value) = put(KEY_USER, value?.let { nzeroJson.encodeToString(it) })

    override fun saveTokens(tokens: AuthTokens) = write { editor ->
        editor.putString(KEY_ACCESS, tokens.accessToken)
        editor.putString(KEY_REFRESH, tokens.refreshToken)
        tokens.matrix?.let { editor.putString(KEY_MATRIX, nzeroJson.encodeToString(it)) }
    }

    override fun clear() = write { editor ->
        editor.remove(KEY_ACCESS)
        editor.remove(KEY_REFRESH)
        editor.remove(KEY_MATRIX)
        editor.remove(KEY_USER)
    }

    private fun put(key: String, value: String?) = write { editor ->
        if (value == null) editor.remove(key) else editor.putString(key, value)
    }

    private companion object {
        const val TAG = "EncryptedSessionStore"
        const val KEY_ACCESS = "com.fenraro.accessToken"
        const val KEY_REFRESH = "com.fenraro.refreshToken"
        const val KEY_MATRIX = "com.fenraro.matrixCredentials"
        const val KEY_USER = "cached_user_profile"
    }
}
