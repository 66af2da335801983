/*
 * Holds one deploy history entry decoded with kotlinx.serialization, mapping snake_case JSON keys
 * to properties and deriving status flags from the result string.
 */
package com.fenraro.app.feature.apps

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field but id has a default, so JSON lacking those keys still decodes.
 */
@Serializable
data class DeployRecord(
    val id: String,
    val action: String = "",
    val result: String = "",
    val created: String? = null,
    @SerialName("finished_at") val finishedAt: String? = null,
    @SerialName("duration_seconds") val durationSeconds: Double? = null,
    @SerialName("error_message") val errorMessage: String? = null,
    @SerialName("triggered_by_name") val triggeredByName: String? = null,
    @SerialName("image_tag") val imageTag: String? = null,
    @SerialName("commit_sha") val commitSha: String? = null,
    @SerialName("has_snapshot") val hasSnapshot: Boolean? = null,
    val stage: String? = null,
) {
    /**
     * Exact, case-sensitive match: "Success" or the empty default give false.
     */
    val isSuccess: Boolean get() = result == "success"
    /**
     * Both flags are false for any other result, including the empty default.
     */
    val isPending: Boolean get() = result == "pending"
}
