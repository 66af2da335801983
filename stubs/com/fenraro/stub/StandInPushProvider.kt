/*
 * STAND-IN for Firebase Cloud Messaging, which cannot run here: the device token comes from the
 * stand-in server (as FCM's token service would hand one out) and is dropped on deleteToken.
 */
package com.fenraro.stub

import com.fenraro.app.feature.push.PushProvider

class StandInPushProvider(private val server: StandInServer) : PushProvider {
    override val platform = "android"
    override val isAvailable = true
    @Volatile var token: String? = null
        private set

    /**
     * Unlike FCM, which may rotate a device token on its own, this stub keeps one token until
     * deleteToken clears it.
     */
    override suspend fun fetchToken(): String = token ?: server.issuePushToken().also { token = it }

    override suspend fun deleteToken() { token = null }
}
