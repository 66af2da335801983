package com.fenraro.app.feature.profile

/** A workspace join code that has not been confirmed yet. */
data class PendingJoin(
    val code: String,
    val workspaceName: String,
    val createdByName: String?,
)
