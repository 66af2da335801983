package com.fenraro.app.feature.chat.e2e

import com.fenraro.app.core.network.ApiClient
import com.fenraro.app.core.network.ApiException
import java.util.Base64
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Decrypts DM content with the legacy per-DM session key.
 *
 *  - the device keypair is generated once, registered on the server, and its
 *    private half is kept in [store] under `e2e.private.<user>`; the public
 *    half is not persisted;
 *  - the DM session key is fetched with the device id, unwrapped with the
 *    shared key of the device private key and the wrapping public key, and
 *    cached per DM;
 *  - DMs whose key could not be fetched or unwrapped are remembered as
 *    missing until [retryMissing] or [clearSessionKeys] is called.
 */
class LegacyE2EService(
    private val api: ApiClient,
    private val store: E2EKeyStore,
    private val deviceName: String,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    private val lock = Mutex()
    private val sessionKeys = HashMap<String, ByteArray>()
    private val missing = HashSet<String>()

    private fun deviceKey(userId: String) = "e2e.device.$userId"
    private fun privateKeyKey(userId: String) = "e2e.private.$userId"

    /** The id this device was registered under for [userId], or null before [ensureDevice] registered it. */
    fun registeredDeviceId(userId: String): String? = store.get(deviceKey(userId))

    /** Lazily generate, persist, and register this device's identity keypair. */
    suspend fun ensureDevice(userId: String): String? = withContext(io) {
        ensureDeviceLocked(userId)
    }

    /**
     * The mutex is not reentrant, so this must never be called while `lock` is already held;
     * `sessionKey` releases it before calling `ensureDevice`.
     */
    private suspend fun ensureDeviceLocked(userId: String): String? = lock.withLock {
        // A stored device id is reused only while its private key is also stored; without the key,
        // a new keypair is generated and registered.
        store.get(deviceKey(userId))?.let { existing ->
            if (store.get(privateKeyKey(userId)) != null) return@withLock existing
        }
        try {
            val pair = LegacyCrypto.generateKeyPair()
            val response: RegisteredDevice = api.request(
                "POST",
                "/encryption/devices/",
                RegisteredDevice.serializer(),
                body = buildJsonObject {
                    put("device_name", JsonPrimitive(deviceName))
                    put("device_type", JsonPrimitive("mobile"))
                    put(
                        "public_key",
                        JsonPrimitive(
                            Base64.getEncoder().encodeToString(
                                LegacyCrypto.x963(pair.public)),
                        ),
                    )
                },
            )
            // Register on the server before anything local survives.
            store.put(privateKeyKey(userId),
                Base64.getEncoder().encodeToString(pair.private.encoded))
            // The device id is written after the private key, so an interruption between the two
            // writes leaves no device id and the next call registers again.
            store.put(deviceKey(userId), response.id)
            response.id
        } catch (_: ApiException) {
            // A failed API call yields null; other errors propagate.
            null
        }
    }

    /** Plaintext, or null when no session key is available or decryption fails. */
    suspend fun decrypt(dmId: String, ciphertext: String, userId: String): String? = withContext(io) {
        decryptOff(dmId, ciphertext, userId)
    }

    private suspend fun decryptOff(dmId: String, ciphertext: String, userId: String): String? {
        val key = sessionKey(dmId, userId) ?: return null
        // Malformed Base64 returns null without marking the DM missing, so the cached session key
        // stays usable.
        val envelope = runCatching {
            Base64.getDecoder().decode(ciphertext.trim())
        }.getOrNull() ?: return null
        // An envelope that fails to open also leaves the session key cached and the DM unmarked.
        val plain = runCatching { LegacyCrypto.open(key, envelope) }.getOrNull() ?: return null
        // Bytes that are not valid UTF-8 are replaced with U+FFFD rather than raising an error.
        return plain.toString(Charsets.UTF_8)
    }

    private suspend fun sessionKey(dmId: String, userId: String): ByteArray? {
        // The lock covers only cache reads and writes, not network or key work. Concurrent callers
        // for the same DM may both fetch, and the last write wins.
        lock.withLock {
            sessionKeys[dmId]?.let { return it }
            if (dmId in missing) return null
        }
        val deviceId = ensureDevice(userId) ?: return null
        val privateB64 = store.get(privateKeyKey(userId)) ?: return null
        val privateKey = runCatching {
            LegacyCrypto.privateKeyFromPkcs8(Base64.getDecoder().decode(privateB64))
        }.getOrNull() ?: return null

        val row = try {
            api.request(
                "GET",
                "/encryption/dms/$dmId/session-key",
                DMSessionKeyResponse.serializer(),
                headers = mapOf("X-Device-ID" to deviceId),
            )
        } catch (_: ApiException) {
            // Any API failure, including a missing key, marks the DM until `retryMissing` or
            // `clearSessionKeys` is called.
            lock.withLock { missing.add(dmId) }
            return null
        }
        val key = runCatching {
            val wrapper =
                LegacyCrypto.publicKeyFromX963(Base64.getDecoder().decode(row.wrappedByPublicKey!!))
            val wrapping = LegacyCrypto.sharedKey(privateKey, wrapper)
            LegacyCrypto.open(wrapping, Base64.getDecoder().decode(row.encryptedSessionKey))
        }.getOrNull()
        // A failed unwrap is remembered as missing, just like a failed fetch.
        lock.withLock { if (key != null) sessionKeys[dmId] = key else missing.add(dmId) }
        return key
    }

    /** Drops all cached session keys and missing markers. */
    suspend fun clearSessionKeys() = lock.withLock {
        sessionKeys.clear()
        missing.clear()
    }

    /** Forgets which DMs had no session key so they are fetched again. */
    suspend fun retryMissing() = lock.withLock { missing.clear() }
}
