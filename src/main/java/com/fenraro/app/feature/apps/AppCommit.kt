package com.fenraro.app.feature.apps

import kotlinx.serialization.Serializable

/** One commit of an app's source repository. */
@Serializable
data class AppCommit(
    val sha: String,
    val message: String = "",
    val author: String? = null,
    val date: String? = null,
) {
    /**
     * First seven characters; a sha shorter than that is returned whole.
     */
    val shortSha: String get() = sha.take(7)
}
