package com.fenraro.app.feature.push

/** Where push registration stands: provider [available], the [token] and whether the server has it. */
data class PushRegistrationState(
    val available: Boolean,
    val token: String? = null,
    val registered: Boolean = false,
    /** Last human-readable step, for the settings screen. */
    val status: String? = null,
)
