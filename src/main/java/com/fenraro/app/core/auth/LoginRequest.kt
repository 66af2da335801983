/*
 * Carries the login email and password as a kotlinx.serialization body.
 */
package com.fenraro.app.core.auth

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val email: String,
    val password: String,
)
