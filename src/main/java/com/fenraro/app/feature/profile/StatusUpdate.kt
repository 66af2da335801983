package com.fenraro.app.feature.profile

import kotlinx.serialization.Serializable

/** Body of `PUT /users/me/status`. */
@Serializable
data class StatusUpdate(val status: String)
