package com.fenraro.app.feature.push

/** Where this device's push token comes from (FCM in the app); [NoPushProvider] when there is none. */
interface PushProvider {
    /** The `platform` sent with the token. */
    val platform: String
    val isAvailable: Boolean
    /** The current token, or null when none can be had. */
    suspend fun fetchToken(): String?
    suspend fun deleteToken()
}
