/*
 * Holds one hosted app record as decoded from JSON by kotlinx.serialization, mapping snake_case
 * keys onto properties. Every field except id has a default, so absent keys become empty strings,
 * "unknown" status or null. The getters below derive display values from those raw fields and are
 * recomputed on every read.
 */
package com.fenraro.app.feature.apps

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * id has no default, so kotlinx.serialization treats it as required and decoding fails when the
 * payload lacks "id".
 */
@Serializable
data class HostedApp(
    val id: String,
    @SerialName("app_type") val appType: String = "",
    @SerialName("app_type_display") val appTypeDisplay: String = "",
    @SerialName("subdomain") val subdomain: String = "",
    @SerialName("status") val status: String = "unknown",
    @SerialName("url") val url: String = "",
    @SerialName("image_name") val imageName: String? = null,
    @SerialName("created") val created: String? = null,
    @SerialName("modified") val modified: String? = null,
    @SerialName("started_at") val startedAt: String? = null,
    @SerialName("stopped_at") val stoppedAt: String? = null,
    @SerialName("error_message") val errorMessage: String? = null,
    @SerialName("access_level") val accessLevel: String? = null,
    @SerialName("allowed_user_ids") val allowedUserIds: List<String>? = null,
    @SerialName("public_paths") val publicPaths: List<String>? = null,
    @SerialName("containers") val containers: List<AppContainerInfo>? = null,
    @SerialName("deploy_warnings") val deployWarnings: List<DeployWarning>? = null,
    @SerialName("health_status") val healthStatus: Map<String, String>? = null,
    @SerialName("last_health_check") val lastHealthCheck: String? = null,
    @SerialName("has_log_token") val hasLogToken: Boolean? = null,
    @SerialName("is_personal") val isPersonal: Boolean? = null,
    @SerialName("is_core") val isCore: Boolean? = null,
    @SerialName("icon_url") val iconUrl: String? = null,
    @SerialName("cover_url") val coverUrl: String? = null,
    @SerialName("collaborator_ids") val collaboratorIds: List<String>? = null,
    @SerialName("created_by_id") val createdById: String? = null,
    @SerialName("deployed_tag") val deployedTag: String? = null,
    @SerialName("source_repo") val sourceRepo: String? = null,
    @SerialName("auto_approve_tools") val autoApproveTools: List<String>? = null,
    @SerialName("can_manage") val canManage: Boolean? = null,
    @SerialName("is_preview") val isPreview: Boolean? = null,
    @SerialName("preview_of") val previewOf: String? = null,
    @SerialName("preview_expires") val previewExpires: String? = null,
    @SerialName("preview_label") val previewLabel: String? = null,
) {
    // ifBlank falls back when the display text is empty or only whitespace, so appTypeDisplay ""
    // with subdomain "notes" gives "notes".
    val displayName: String get() = appTypeDisplay.ifBlank { subdomain }
    val appStatus: AppStatus get() = AppStatus.from(status)
    // toHttpUrlOrNull returns null for a blank or unparsable url, which makes hostname fall back
    // to subdomain; a url with a scheme and host yields only the host.
    val hostname: String
        get() = url.toHttpUrlOrNull()?.host ?: subdomain
    // A null accessLevel is passed straight to AppAccessLevel.from.
    val access: AppAccessLevel get() = AppAccessLevel.from(accessLevel)
    // take(1) on an empty displayName gives "", so the letter is empty when both name fields are
    // blank; "notes" gives "N".
    val iconLetter: String get() = displayName.take(1).uppercase()
}
