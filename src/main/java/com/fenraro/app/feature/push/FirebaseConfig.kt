package com.fenraro.app.feature.push

/** The four non-secret project values FCM needs to build a [FirebaseOptions]. */
data class FirebaseConfig(
    val projectId: String,
    val appId: String,
    val apiKey: String,
    val senderId: String,
) {
    /**
     * Any blank field, including whitespace only, makes the whole config incomplete and disables
     * FCM.
     */
    val isComplete: Boolean get() = listOf(projectId, appId, apiKey, senderId).all { it.isNotBlank() }

    companion object {
        /**
         * All four values are empty here, so isComplete is false and the provider built from this
         * default reports itself unavailable.
         */
        fun fromBuildConfig() = FirebaseConfig(
            projectId = "",
            appId     = "",
            apiKey    = "",
            senderId  = "",
        )
    }
}
